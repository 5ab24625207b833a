package com.sydanor.net.lan.udp.pojo

/**
 * 局域网 UDP 发现应答中的设备信息(由 fastjson 从应答的 msg 构造)
 */
class UdpDeviceInfo {
    var did: String = ""
    var ip: String = ""
    var rssi: Int = 0
}
