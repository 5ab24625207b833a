/*
 * Extension overloads let a sender typed for a message kind build a TCP, Wi-Fi TCP or BLE message
 * and hand it to the matching sender held by NetApi.
 */
package com.sydanor.net.api.abs

import com.sydanor.net.api.NetApi
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.message.abs.BaseBleMessage
import com.sydanor.net.lan.tcp.message.NetTcpMessage
import com.sydanor.net.lan.tcp.message.WifiTcpMessage

/**
 * Out-projected receivers erase to the same JVM type, so the P1 and P2 placeholder types keep this
 * overload and the next one, both taking (String, String, Int), from clashing.
 */
fun IMessageSender<out NetTcpMessage>.sendMessage(
    data: String,
    ipAddress: String,
    netPort: Int,
    placeholderParam: PlaceholderParam.P1? = null
) {
    // If netTcpSender is null, the call sends nothing and reports nothing.
    NetApi.netTcpSender?.sendMessage(NetTcpMessage(ipAddress, netPort, data))
}

fun IMessageSender<out WifiTcpMessage>.sendMessage(
    data: String,
    ip: String,
    port: Int,
    placeholderParam: PlaceholderParam.P2? = null
) {
    NetApi.wifiTcpSender?.sendMessage(WifiTcpMessage(ip, port, data))
}

fun IMessageSender<out BaseBleMessage>.sendMessage(
    device: SingleBleDevice?,
    data: String,
    placeholderParam: PlaceholderParam.P3? = null
) {
    // A null device sends nothing; inside run, reqCmdToBlePkg and bleDevice resolve on the device.
    device?.run {
        NetApi.bleSender?.sendMessage(
            BleLockMessage(reqCmdToBlePkg(data), bleDevice)
        )
    }
}
