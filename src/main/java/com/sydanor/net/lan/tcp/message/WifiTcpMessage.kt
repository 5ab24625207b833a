/*
 * Sends over the WiFi path. The resend count is fixed at 0 and no reply is expected. Handling is
 * requested only while NetStatusManager reports a WiFi connection.
 */
package com.sydanor.net.lan.tcp.message

import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.net.lan.tcp.message.abs.CommonTcpMessage

/**
 *
 * 处理在局域网中的通信
 */
open class WifiTcpMessage(ipAddress: String, port: Int, data: String) : CommonTcpMessage(ipAddress, port, data) {

    final override fun maxReSendCount(): Int {
        return 0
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

    /**
     * netType is read on each call, so the result follows the current connection; any type other
     * than NetType.WIFI gives false.
     */
    override fun isNeedHandle(): Boolean {
        //只在wifi环境下才发送数据
        return NetStatusManager.netType == NetType.WIFI
    }

    override fun expectAccept(): Boolean {
        return false
    }
}
