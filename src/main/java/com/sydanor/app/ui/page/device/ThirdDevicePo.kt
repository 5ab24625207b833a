/*
 * Holds a scanned third-party BLE device's name, mac and broadcast value, and combines them with a
 * model to produce an unbound BleThirdDevice.
 */
package com.sydanor.app.ui.page.device

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.net.device.impl.third.BleThirdDevice

data class ThirdDevicePo(
    val bleName : String,
    val name : String,    //abc
    val mac : String,     //aa:bb:cc:dd
    val value : String
){
    fun toBleThirdDevice(model : DeviceModelV2Po.DeviceModel): BleThirdDevice {
        return BleThirdDevice().also {
            // For example, name "abc" and mac "aa:bb:cc:dd" give the id "abc_aabbccdd".
            it.deviceId = "${name}_"+mac.replace(":","")
            it.macAddress = mac
            it.deviceName = name
            it.produceId = model.deviceProductId
            it.isBind = false
            it.broadcastData = value
            it.deviceModelName = model.deviceModelName
        }
    }
}
