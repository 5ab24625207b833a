package com.sydanor.app.ui.page.device

import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

suspend fun ProductToSearchFragment.addDiscoveryDeviceSecond(
    devicePo: DiscoveryDevicePo,
    blePkgParser: BleScanPkgParser
) {
    // The callers check the list before launching this; a launch still pending may have added the device since.
    if (dataDiscoveryList.any { it.mac == devicePo.mac }) return
    dataDiscoveryList.add(devicePo)
    // Seconds since the epoch, stored against the Android-reported MAC, not devicePo.mac.
    discoveryComparePo.add(
        DiscoveryComparePo(
            System.currentTimeMillis() / 1000, blePkgParser.deviceMacByAndroid, 3
        )
    )
    // A product id with no known model returns null and falls through to addSydaNorDeviceToList.
    val deviceModel = DeviceModelManage.getDeviceModelByPid(devicePo.bleParse.productId)
    var isNewBLE = false

    // a model whose exts contain "1" is added as a separate BLE entry
    if (deviceModel != null) {
        deviceModel.exts?.let {
            if (it.contains("1")) {
                isNewBLE = true
            }
        }
    }

    if (isNewBLE) {
        // The BLE copy swaps a null icon for "".
        val list2 = DiscoveryDevicePo(
            devicePo.name, devicePo.mac, devicePo.icon.let { it ?: "" },
            DeviceNetType.BLE, bleParse = devicePo.bleParse.copy(DeviceNetType.BLE), false
        )
        addSydaNorDeviceToList2(list2, devicePo)
    } else {
        addSydaNorDeviceToList(devicePo)
    }

}
