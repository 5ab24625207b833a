/*
 * Queues outgoing NetTcpMessage items for one shared writer that is paired with ReadTcpClient.
 * sendMessage stamps each message and adds it to the inherited queue, and the base class's
 * handCheck then processes that queue. Socket creation and the periodic daemon check both go
 * through TcpSocketManage.
 */
package com.sydanor.net.lan.tcp.deamon

import com.sydanor.net.lan.tcp.TcpSocketManage
import com.sydanor.net.lan.tcp.deamon.abs.BaseTcpReadClient
import com.sydanor.net.lan.tcp.deamon.abs.BaseTcpWriteClient
import com.sydanor.net.lan.tcp.message.NetTcpMessage
import com.sydanor.net.lan.tcp.message.abs.BaseTcpMessage
import java.io.IOException
import java.net.Socket

class NetTcpWriteClient(readClientBase: BaseTcpReadClient<BaseTcpMessage>) : BaseTcpWriteClient<NetTcpMessage>(readClientBase) {
    companion object {
        @Volatile
        private var mInstance: NetTcpWriteClient? = null
        internal var TCP_WIFI_CLIENT_TAG = "-->TCPWifiClient"
        fun get(): NetTcpWriteClient {
            if (mInstance == null) {
                synchronized(NetTcpWriteClient::class.java) {
                    if (mInstance == null) {
                        mInstance = NetTcpWriteClient(ReadTcpClient)
                    }
                }
            }
            return mInstance!!
        }
    }

    init {
        name = "NetTcpWriteClient"
    }

    override fun getSocket(
        ipAddress: String,
        port: Int,
        getSuccess: (Socket) -> Unit,
        getFail: (Exception) -> Unit,
        timeout: Int,
    ) {
        TcpSocketManage.getSocket(ipAddress, port, getSuccess, getFail, timeout)
    }


    /**
     * Runs the base check first, then TcpSocketManage's own check.
     */
    @Throws(IOException::class)
    override fun onAppDeamonCheck() {
        super.onAppDeamonCheck()
        TcpSocketManage.check()
    }

    override fun sendMessage(executer: NetTcpMessage) {
        // The time is taken when the message is handed over, before it waits in the queue.
        executer.sendToWriteTime = System.currentTimeMillis()
        mSingleQueue.add(executer)
        handCheck()
    }

    override fun rmMessage(executer: NetTcpMessage) {
        mSingleQueue.remove(executer)
    }
}
