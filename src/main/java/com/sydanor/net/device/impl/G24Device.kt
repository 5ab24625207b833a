/*
 * Device for the G24 net type: switching off or on only sets the inherited checkOpen flag to 0 or
 * 1, online starts at 1, and the RSSI and OTA requests do nothing.
 */
package com.sydanor.net.device.impl

import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType

class G24Device : Device() {
    override val deviceNetType: DeviceNetType
        get() = DeviceNetType.G24

    override var checkOnline: Int = 1
        internal set

    override fun letDeviceOff() {
        checkOpen = 0
    }

    override fun letDeviceOn() {
        checkOpen = 1
    }

    override fun getRssi(rssiCallback: (Int) -> Unit) {

    }

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) {

    }
}
