/*
 * One discovered device for a list: name, MAC, optional icon, network type, BLE advertisement
 * parser and a mutable selection flag.
 */
package com.sydanor.app.ui.page.device

import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

data class DiscoveryDevicePo(
    val name: String,
    val mac: String,
    val icon: String?,
    val deviceNetType: DeviceNetType,
    val bleParse: BleScanPkgParser, //如果扫描到的设备是蓝牙设备，那么这个是蓝牙广播处理类
    var isSelect: Boolean = false
) {

}
