/*
 * Base for third-party devices: RSSI, power on/off and OTA requests do nothing, and checkOnline
 * starts at 1 and can only be set within the module.
 */
package com.sydanor.net.device.impl.third

import com.sydanor.net.device.abs.Device

abstract class ThirdDevice : Device() {
    override fun getRssi(rssiCallback: (Int) -> Unit) {
    }

    override var checkOnline: Int = 1
        internal set

    override fun letDeviceOn() {
    }

    override fun letDeviceOff() {
    }

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) {
    }
}
