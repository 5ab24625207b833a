/*
 * Turns a scanned third-party BLE device and its product model into an unbound BleThirdDevice.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.net.device.impl.third.BleThirdDevice

data class ThirdDevicePo (
    val bleName: String,
    val name: String,
    val mac: String,
    val value: String,
){
    fun toBleThirdDevice(bindDeviceRes : DeviceModelV2Po.DeviceModel): BleThirdDevice {
        val bleThirdDevice = BleThirdDevice()
        // The ID joins the name with the MAC after removing its colons. For example, name "scale"
        // and MAC "AA:BB:CC" give "scale_AABBCC".
        bleThirdDevice.deviceId = "${name}_${mac.replace(":", "")}"
        bleThirdDevice.macAddress = mac
        bleThirdDevice.deviceName = name
        bleThirdDevice.produceId = bindDeviceRes.deviceProductId
        bleThirdDevice.isBind = false
        // The raw value string is kept as the broadcast data.
        bleThirdDevice.broadcastData = value
        bleThirdDevice.deviceModelName = bindDeviceRes.deviceModelName

        return bleThirdDevice
    }
}
