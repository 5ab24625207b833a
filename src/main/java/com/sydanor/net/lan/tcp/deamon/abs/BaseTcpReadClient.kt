/*
 * Polls the sockets of Wi-Fi devices on its own thread, collects incoming bytes into lines ending
 * in \r\n and passes each line, with the device's address and port, to the subclass through
 * onDispatchData. Each pass walks DeviceManage's devices and gets a socket from TcpSocketManage
 * for each endpoint. It reads only the bytes already available into that socket's extbuffer, so a
 * partial line stays there until a later pass. checkInvalidMessage separately expires entries in
 * mWaitQueue that waited too long for a reply.
 */
package com.sydanor.net.lan.tcp.deamon.abs

import com.sydanor.common.Config
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.abs.TcpLocalhostAction
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.lan.tcp.TcpSocketManage
import com.sydanor.net.lan.tcp.extbuffer
import com.sydanor.net.lan.tcp.message.abs.BaseTcpMessage
import java.net.Socket
import java.util.LinkedList
import java.util.Queue

abstract class BaseTcpReadClient<msg : BaseTcpMessage> : Thread() {
    /**
     * Messages awaiting a reply; checkInvalidMessage rotates through this queue and removes the
     * ones that time out.
     */
    protected var mWaitQueue: Queue<msg> = LinkedList()

    //已经监听的socket tcp
    protected val catchTcpIp = mutableListOf<String>()

    fun addMessage(message: msg) {
    }

    fun rmMessage(message: msg) {
    }

    /**
     * 从socket buf里读取数据
     */
    override fun run() {
        var ipTcpAddress = ""
        var port = -2
        //消息以\r\n结尾
        val temp0 = '\n'.code.toByte()
        val temp1 = '\r'.code.toByte()
        //循环遍历设备监听socket
        while (true) {
            try {
                DeviceManage.forEachDeviceIncludeHide(arrayOf(DeviceNetType.WIFI, DeviceNetType.WIFI_BLE)) {
                    //如果是wifi设备
                    if (it is TcpNetAction) {
                        ipTcpAddress = it.serverTcpIpAddress
                        port = it.serverITcpPort
                        if (!catchTcpIp.contains("$ipTcpAddress:$port")) {
                            TcpSocketManage.getEnableSocket(ipTcpAddress, port, { socket: Socket? ->
                                socket?.apply {
                                    inputStream?.apply {
                                        // available() counts only bytes readable without blocking,
                                        // so the loop stops when nothing is buffered and the
                                        // thread moves on to the next device.
                                        while (available() > 0) {
                                            socket.extbuffer.apply {
                                                //将socket buf中的字节读入缓冲区
                                                bytes[index] = read().toByte()
                                                // A line ends when the current byte is \n and the
                                                // previous one is \r; for "OK\r\n" this matches at
                                                // index 3, the line is dispatched and index goes
                                                // back to 0.
                                                if (index >= 1 && bytes[index] == temp0 && bytes[index - 1] == temp1) {
                                                    // The whole buffer is decoded, including bytes left
                                                    // over from earlier, longer lines, and only the text
                                                    // before the first Config.MESSAGE_TAIL_SEPARATE is
                                                    // dispatched.
                                                    val splitArr =
                                                        String(bytes).split(Config.MESSAGE_TAIL_SEPARATE)
                                                    this@BaseTcpReadClient.onDispatchData(
                                                        splitArr[0],
                                                        ipTcpAddress,
                                                        port
                                                    )
                                                    //复位置0
                                                    index = 0
                                                    // Leaves only the extbuffer block, so the while loop
                                                    // goes on reading the next available byte.
                                                    return@apply
                                                }
                                                //index自增
                                                index = index.inc()
                                                // Keeps index within 0..2047, so a line longer than
                                                // 2048 bytes wraps around and overwrites the start
                                                // of the buffer.
                                                index %= 2048
                                            }
                                        }
                                    }
                                }
                            })
                            catchTcpIp.add("$ipTcpAddress:$port")
                        }
                    }
                    //本地tcp设备
                    if (it is TcpLocalhostAction) {
                        ipTcpAddress = it.localhostTcpIpAddress
                        port = it.localhostTcpPort
                        TcpSocketManage.getEnableSocket(ipTcpAddress, port, { socket: Socket? ->
                            socket?.apply {
                                inputStream?.apply {
                                    while (available() > 0) {
                                        socket.extbuffer.apply {
                                            //将socket buf中的字节读入缓冲区
                                            bytes[index] = read().toByte()

                                            if (index >= 1 && bytes[index] == temp0 && bytes[index - 1] == temp1) {
                                                val splitArr =
                                                    String(bytes).split(Config.MESSAGE_TAIL_SEPARATE)
                                                this@BaseTcpReadClient.onDispatchData(
                                                    splitArr[0],
                                                    ipTcpAddress,
                                                    port
                                                )
                                                //复位置0
                                                index = 0
                                                return@apply
                                            }
                                            //index自增
                                            index = index.inc()
                                            index %= 2048
                                        }
                                    }
                                }
                            }
                        })

                        catchTcpIp.add("$ipTcpAddress:$port")
                    }
                }
                // Clearing here lets the next pass read every endpoint again; the 100 ms sleep
                // sets the polling rate.
                catchTcpIp.clear()
                sleep(100)
            } catch (e: Exception) {
                e.printStackTrace()
                catchTcpIp.clear()
                // runCatching keeps an interrupted sleep from escaping the loop, so the thread
                // keeps polling after any failure.
                runCatching { sleep(100) }
            }
        }
    }

    /**
     * 遍历消息队列，规定时间内没有响应的消息通知无响应
     */
    protected fun checkInvalidMessage() {
        // The size is taken before polling, so each message present now is examined once; re-added
        // messages are not seen again in this call, and an empty queue skips the loop. Example:
        // with three queued messages where only the second has timed out, the second gets
        // onNoneAcceptData and the other two go back in their original order.
        val size = mWaitQueue.size
        var count = 0
        while (mWaitQueue.peek() != null) {
            val message = mWaitQueue.poll()
            //如果消息超时
            if (System.currentTimeMillis() - message.sendToReadTime > message.tcpReadTimeOut) {
                //消息无响应
                message.onNoneAcceptData()
            } else {
                //重新加入队列
                mWaitQueue.add(message)
            }
            //循环结束
            if (++count >= size) {
                break
            }
        }

    }

    /**
     * 消息接收分发
     */
    protected abstract fun onDispatchData(data: String, ip: String, port: Int)
}
