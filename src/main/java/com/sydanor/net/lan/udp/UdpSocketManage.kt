/*
 * Keeps one DatagramSocket per "ip:port" target and reuses it for each later request to that
 * target. On first access to the object, a network-status listener is registered that calls
 * releaseConnectPool.
 */
package com.sydanor.net.lan.udp

import com.sydanor.common.state.manage.net.NetStatusManager
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap

object UdpSocketManage {

    /**
     * Keyed by "ip:port". An entry is created the first time a pair is requested and is never
     * replaced here.
     */
    private val socketClientPool by lazy { ConcurrentHashMap<String, DatagramSocket>() }
    init {
        // releaseConnectPool runs when the network type changes, or when the callback reports
        // isSwitch as false.
        NetStatusManager.addListener { old, type, isSwitch ->
            if(old != type || !isSwitch)
                releaseConnectPool()
        }
    }

    /**
     * 初始化或返回一个socketClient
     * @param serviceIp 连接的设备的ip
     * @param servicePort 端口号
     * @return socketClient
     * @throws SocketException
     */
    @Synchronized
    @Throws(SocketException::class)
    fun getSocketClient(serviceIp: String, servicePort: Int): DatagramSocket {
        //检查服务是否连接
        var udpSocket = socketClientPool[serviceIp + ":" + servicePort]
        //未连接类
        if (udpSocket == null) {
            //创建服务
            udpSocket = DatagramSocket()
            //保存服务
            socketClientPool[serviceIp + ":" + servicePort] = udpSocket
        }
        // connect runs on every request, including for a reused socket, so the socket is bound to
        // this target as its only peer.
        udpSocket.connect(InetSocketAddress(serviceIp, servicePort))
        return udpSocket
    }

    @Synchronized
    fun releaseConnectPool(){
    }


}
