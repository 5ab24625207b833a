/*
 * Sends data to a TCP address and port, which default to the Config values; the resend count is
 * fixed at 2, handling is always requested, and send results pass through to CommonTcpMessage
 * unchanged.
 */
package com.sydanor.net.lan.tcp.message

import com.sydanor.common.Config
import com.sydanor.net.lan.tcp.message.abs.CommonTcpMessage

/**
 *
 * 处理在局域网中的通信
 */
open class NetTcpMessage(address: String = Config.SYDANOR_TCP_ADDRESS, port: Int = Config.SYDANOR_TCP_PORT, data: String) :
    CommonTcpMessage(address, port, data) {

    /**
     * Final, so the anonymous subclasses that TcpMessageBuilder creates always keep the value 2.
     */
    final override fun maxReSendCount(): Int {
        return 2
    }

    override fun onSendFail(e: Exception) {
        super.onSendFail(e)
    }

    override fun onSendSuccess() {
        super.onSendSuccess()
    }

    @Deprecated("没有实现")
    override fun onAcceptData(acceptData: Any) {
        super.onAcceptData(acceptData)
    }

    @Deprecated("没有实现")
    override fun onNoneAcceptData() {
        super.onNoneAcceptData()
    }

    @Deprecated("没有实现")
    override fun expectAccept(): Boolean {
        return true
    }

    override fun isNeedHandle(): Boolean {
        return true
    }
}
