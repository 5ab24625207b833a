/*
 * Generic contract for queuing, removing and clearing messages of one type.
 */
package com.sydanor.net.api.abs

/**
 * Des  消息发送器
 *
 */
interface IMessageSender<executer> {
    fun sendMessage(message: executer)

    fun rmMessage(message: executer)

    fun clearAllMessage()
}
