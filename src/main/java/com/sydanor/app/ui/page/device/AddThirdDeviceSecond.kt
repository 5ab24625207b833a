/*
 * Records a third-party BLE device from a scan if thridDeviceList has no entry with its address.
 * It builds a ThirdDevicePo holding the hex scan record and a model-based display name, falling
 * back to the BLE name. When the repository owner lookup returns false, it adds the device to the
 * list and the view and logs a seconds timestamp.
 */
package com.sydanor.app.ui.page.device

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.app.lib.repository.getBleThirdDeviceOwnerForUserid
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.common.utils.julio.Conversion

suspend fun ProductToSearchFragment.addThirdDeviceSecond(device: BleDevice, scanRecord: ByteArray) {

    // An empty list passes this check, so the first device scanned always proceeds.
    if (thridDeviceList.none { it.mac == device.bleAddress }) {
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

            discoveryThirdComparePo.add(
                DiscoveryThirdComparePo(
                    System.currentTimeMillis() / 1000, device.bleAddress, 3
                )
            )
        }
    }
}
