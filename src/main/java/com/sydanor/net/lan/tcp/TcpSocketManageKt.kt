/*
 * Attaches a last-send timestamp and a 2048-byte buffer to any Socket through extension
 * properties, stored in maps keyed by the socket's hashCode rather than on the socket itself.
 * TcpSocketManage drops the buffer entry when it releases a connection.
 */
package com.sydanor.net.lan.tcp

import java.net.Socket
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * @description 对socket增加一个标记的发送时间
 */
var Socket.lastSendMessageTime: Long
    get() {
        return socketTimes[this.hashCode()] ?: 0
    }
    set(value) {
        socketTimes[this.hashCode()] = value
    }

private val socketTimes by lazy { LinkedHashMap<Int, Long>() }


/**
 * socket对应的数据缓冲区，设置时会重置为新的缓冲区
 */
var Socket.extbuffer: SocketBuffer
    get() {
        if (bufferMap[this.hashCode()] == null) {
            bufferMap[this.hashCode()] = SocketBuffer(ByteArray(2048), 0)
        }
        return bufferMap[this.hashCode()]!!
    }
    set(value) {
        // Whatever value is assigned, the setter installs a new empty buffer.
        bufferMap[this.hashCode()] = SocketBuffer(ByteArray(2048), 0)
    }

internal val bufferMap = HashMap<Int, SocketBuffer>()
