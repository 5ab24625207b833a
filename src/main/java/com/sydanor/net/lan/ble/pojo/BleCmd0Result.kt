package com.sydanor.net.lan.ble.pojo

/**
 * @brief 获取设备信息 返回
 */
class BleCmd0Result : BleCmdResult() {

    var productId: String? = null   // 品牌Id
    var devMac: String? = null       // 设备mac
    var hardwareVersion: String? = null // 硬件版本
    var softwareVersion: String? = null // 软件版本
    /**
     * Unlike the other fields, this defaults to empty rather than null.
     */
    var deviceId: String = ""
    var deviceNetType: String? = null // 网络类型
}
