package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

/**
 * Disables BLE on the device matching parser; nothing changes unless it is a SingleBleDevice.
 */
internal class DisableBleDeviceLambda(
    private val parser: BleScanPkgParser,
) : () -> Unit {
    override fun invoke() {
        val bleDevice = DeviceManage.findDeviceById(parser.deviceId)

        // Reset the connect time tag and disable BLE for this device
        if (bleDevice is SingleBleDevice) {
            bleDevice.connectTimeTag = 0
            bleDevice.bleIsEnable = false
        }
    }
}
