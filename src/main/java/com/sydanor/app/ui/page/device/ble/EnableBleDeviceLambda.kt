/*
 * Looks up the scanned device by id and turns BLE back on, but only when the device found is a
 * SingleBleDevice; otherwise nothing changes.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

/**
 * Re-enables BLE on the device matching [parser].
 */
internal class EnableBleDeviceLambda(
    private val parser: BleScanPkgParser,
) : () -> Unit {
    override fun invoke() {
        val bleDevice = DeviceManage.findDeviceById(parser.deviceId)
        if (bleDevice is SingleBleDevice) bleDevice.bleIsEnable = true
    }
}
