/*
 * Queues outgoing WifiTcpMessage items for one shared writer paired with ReadTcpClient.
 * sendMessage admits a message only when its target IP is in the UDP discovery table or equals
 * TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS. The base class's handCheck then processes the queue,
 * and sockets come from TcpSocketManage.
 */
package com.sydanor.net.lan.tcp.deamon

import com.sydanor.net.api.NetApi
import com.sydanor.net.lan.tcp.TcpConstant
import com.sydanor.net.lan.tcp.TcpSocketManage
import com.sydanor.net.lan.tcp.deamon.abs.BaseTcpReadClient
import com.sydanor.net.lan.tcp.deamon.abs.BaseTcpWriteClient
import com.sydanor.net.lan.tcp.message.WifiTcpMessage
import com.sydanor.net.lan.tcp.message.abs.BaseTcpMessage
import java.io.IOException
import java.net.Socket

/**
 * The constructor is private, so get() is the only way to obtain an instance.
 */
class WifiWriteTcpClient private constructor(baseTcpReadClient: BaseTcpReadClient<BaseTcpMessage>) :
    BaseTcpWriteClient<WifiTcpMessage>(baseTcpReadClient) {
    init {
        name = "WifiWriteTcpClient"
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
    @Throws(IOException::class)
    override fun onAppDeamonCheck() {
        // Only the base check runs here; NetTcpWriteClient also calls TcpSocketManage.check().
        super.onAppDeamonCheck()
    }

    /**
     * A message for any other IP is neither queued nor reported back; it is simply not sent.
     */
    override fun sendMessage(executer: WifiTcpMessage) {
        val wifiDev = NetApi.wifiUdpServer.udpWifiDeviceByIp[executer.ipAddress]
        if (wifiDev != null) {
            mSingleQueue.add(executer)
            handCheck()
        } else {
            if (executer.ipAddress == TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS) {
                mSingleQueue.add(executer)
                handCheck()
            }
        }
    }

    override fun rmMessage(executer: WifiTcpMessage) {
        mSingleQueue.remove(executer)
    }

    companion object {
        @Volatile
        private var mInstance: WifiWriteTcpClient? = null
        internal var TCP_WIFI_CLIENT_TAG = "-->TCPWifiClient"
        /**
         * Same double-checked locking as NetTcpWriteClient.get, with the writer bound to
         * ReadTcpClient.
         */
        fun get(): WifiWriteTcpClient {
            if (mInstance == null) {
                synchronized(WifiWriteTcpClient::class.java) {
                    if (mInstance == null) {
                        mInstance = WifiWriteTcpClient(ReadTcpClient)
                    }
                }
            }
            return mInstance!!
        }
    }
}
