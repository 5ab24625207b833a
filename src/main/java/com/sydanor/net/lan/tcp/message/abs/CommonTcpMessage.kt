/*
 * Gives BaseTcpMessage defaults: it always waits for a reply, every callback does nothing, and
 * zero resends are allowed, so subclasses override only what they need.
 */
package com.sydanor.net.lan.tcp.message.abs

abstract class CommonTcpMessage(ipAddress: String, port: Int, data: String) :BaseTcpMessage(ipAddress, port, data) {
    override fun expectAccept(): Boolean {
        return true
    }

    override fun onAcceptData(acceptData: Any) {

    }

    override fun onNoneAcceptData() {

    }

    override fun onSendSuccess() {

    }

    override fun onSendFail(e: Exception) {

    }

    override fun maxReSendCount(): Int {
        return 0

    }
}
