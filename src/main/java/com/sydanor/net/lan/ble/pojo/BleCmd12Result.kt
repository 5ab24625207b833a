package com.sydanor.net.lan.ble.pojo

/**
 * 配网状态(cmd 12): status 为设备上报的配网状态字节, data 为原始应答
 */
class BleCmd12Result : BleCmdResult() {
    var status: Int? = null
    var data: String? = null
}
