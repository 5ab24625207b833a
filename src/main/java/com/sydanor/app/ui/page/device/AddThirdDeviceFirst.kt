/*
 * Records a third-party BLE device found in a scan, at most once per address in thridDeviceList.
 * It builds a ThirdDevicePo with the scan record as hex and a name from the model looked up by BLE
 * name, falling back to the raw BLE name. It stores the device only when the repository owner
 * lookup for that address returns false.
 */
package com.sydanor.app.ui.page.device

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.app.lib.repository.getBleThirdDeviceOwnerForUserid
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.common.utils.julio.Conversion

suspend fun ProductToSearchFragment.addThirdDeviceFirst(device: BleDevice, scanRecord: ByteArray) {

    // The run block executes only when no entry with this address exists yet.
    thridDeviceList.firstOrNull { it.mac == device.bleAddress } ?: run {
        val po = ThirdDevicePo(
            bleName = device.bleName ?: "",
            name = DeviceModelManage.getDeviceModelByThirdBleName(device.bleName)?.deviceModelName
                ?: device.bleName,
            mac = device.bleAddress,
            value = Conversion.bytes2StrHex(scanRecord)
        )

        if (repository.getBleThirdDeviceOwnerForUserid(device.bleAddress).not()) {
            thridDeviceList.add(po)
            addThirdDeviceToList(po)

            // The compare entry is stamped in whole seconds.
            discoveryThirdComparePo.add(
                DiscoveryThirdComparePo(
                    System.currentTimeMillis() / 1000, device.bleAddress, 3
                )
            )
        }
    }
}
