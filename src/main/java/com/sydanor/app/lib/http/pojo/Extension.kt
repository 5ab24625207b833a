/*
 * Dispatches a DevicePo to a BLE, Wi-Fi or combined Wi-Fi/BLE handler, chosen from the network
 * type that DeviceNetType.switch derives from its network field.
 */
package com.sydanor.app.lib.http.pojo

import com.sydanor.net.device.abs.DeviceNetType

fun UserDevicesPo.DevicePo.withToDevice() {
    val netType = DeviceNetType.switch(this.network)

    // Any other network type does nothing.
    when(netType) {
        DeviceNetType.BLE -> withToBleDevice()
        DeviceNetType.WIFI -> withToWifiDevice()
        DeviceNetType.WIFI_BLE -> withToWifiBleDevice()
        else -> {
        }
    }
}

fun UserDevicesPo.DevicePo.withToWifiBleDevice() {
}

fun UserDevicesPo.DevicePo.withToWifiDevice() {
}


fun UserDevicesPo.DevicePo.withToBleDevice() {
}
