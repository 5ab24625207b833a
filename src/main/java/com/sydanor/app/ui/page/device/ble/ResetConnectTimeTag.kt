/*
 * Invoking looks up the scanned device's id in DeviceManage and zeroes its connectTimeTag only
 * when it is a SingleBleDevice; otherwise nothing happens.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

class ResetConnectTimeTag(private val parse: BleScanPkgParser) : Function0<Unit> {
    override fun invoke() {
        DeviceManage.findDeviceById(parse.deviceId)?.let {
            if (it is SingleBleDevice) {
                it.connectTimeTag = 0L
            }
        }
    }
}
