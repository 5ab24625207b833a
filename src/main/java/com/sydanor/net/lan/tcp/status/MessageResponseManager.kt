/*
 * Holds sent messages that are waiting for a reply in one shared list. getWaitMessages returns
 * that same mutable list, so changes made through it affect the manager.
 */
package com.sydanor.net.lan.tcp.status

import com.sydanor.net.lan.tcp.message.abs.BaseTcpMessage

/**
 * 通过TCP发送了消息,需要等待服务器的返回结果时,会把该发送请求放入,管理器中
 * 保持socket线程检查时,会从里面拿一些,进行处理
 */
object MessageResponseManager {
    private val waitMessages = mutableListOf<BaseTcpMessage>()

    fun addWaitMessage(message: BaseTcpMessage) {
        waitMessages.add(message)
    }

    fun rmWaitMessage(message: BaseTcpMessage) {
        waitMessages.remove(message)
    }

    fun getWaitMessages() = waitMessages
}
