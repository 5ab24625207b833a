/*
 * Keeps one process-wide pool of TCP sockets keyed by "ip:port". Each socket is held through a
 * SoftReference, so the garbage collector may drop idle entries. Callers get sockets through
 * callbacks: getSocket checks the address and network state, then reuses a cached connected
 * socket, reconnects a disconnected one or creates a new one. getEnableSocket reads the pool
 * directly for non-public addresses. Releasing a connection also removes that socket's buffer from
 * bufferMap, which the Socket extension properties share.
 */
package com.sydanor.net.lan.tcp

import com.sydanor.common.Config
import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.common.utils.TextUtils
import com.sydanor.net.lan.tcp.status.SocketCreateManager
import com.sydanor.net.utils.IpUtils
import java.lang.ref.SoftReference
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * @description 这个类是来管理socket的
 */
object TcpSocketManage : IChecker {

    /**
     * Runs once, when the object is first used; a network type change, or a change made while
     * internet was unavailable, closes every pooled socket.
     */
    init {
        NetStatusManager.addListener { oldNetType, newNetType, oldEnableInternet ->
            if (oldNetType != newNetType || !oldEnableInternet) {
                releaseConnectPool()
            }
        }
    }


    /**
     * 这是socket连接池
     * key:ipaddress:port
     */
    private val socketPool by lazy { ConcurrentHashMap<String, SoftReference<Socket>>() }


    /**
     * For non-public addresses only an existing pool entry is reported; a missing key or a
     * collected reference invokes neither callback.
     */
    fun getEnableSocket(
        ipAdress: String,
        port: Int,
        getSuccess: (Socket) -> Unit,
        getFail: (Exception) -> Unit = {}
    ) {
        if (IpUtils.isPublicIp(ipAdress)) {
            getSocket(ipAdress, port, getSuccess, getFail)
            return
        } else {
            val key = "$ipAdress:$port"
            val value = socketPool[key]
            if (value != null) {
                val socket = value.get()
                socket?.let {
                    // A cached socket that is no longer connected is reported as a failure but
                    // stays in the pool.
                    if (it.isConnected) {
                        getSuccess(it)
                    } else {
                        getFail(IllegalStateException("没有这个socket:$ipAdress $port"))
                    }
                }
                return
            }
        }
    }


    /**
     * 获取一个socket
     */
    fun getSocket(
        ipAdress: String,
        port: Int,
        getSuccess: (Socket) -> Unit,
        getFail: (Exception) -> Unit = {},
        reConnectTimeout: Int = Config.TCP_GLOAL_CONNECT_TIMEOUT
    ) {
        //1.做ip校验
        if (!TextUtils.ipCheck(ipAdress) || port <= 0) {
            getFail(IllegalArgumentException("ip地址或者端口违法:$ipAdress $port"))
            return
        }
        // Addresses IpUtils treats as private need Wi-Fi, and public ones need internet, so these
        // fail before any socket is opened.
        if (IpUtils.isPrivateIp(ipAdress) && NetStatusManager.netType != NetType.WIFI) {
            getFail(IllegalArgumentException("非wifi状态,无法获得局域网socket:ipAddress:$ipAdress port:$port"))
            return
        }
        if (IpUtils.isPublicIp(ipAdress) && !NetStatusManager.isEnableToInternet) {
            getFail(IllegalArgumentException("设备未联网,无法获得internet socket:ipAddress:$ipAdress port:$port"))
            return
        }


        val key = "$ipAdress:$port"
        //2.尝试获取cache
        try {
            val obj = socketPool[key]?.get()
            // A collected reference or a closed socket leads to a fresh connection stored under
            // the key; a null result instead clears the key.
            val socket = if (obj == null || obj.isClosed) {
                val newSocket = getNewSocket(ipAdress, port)
                if (newSocket == null) {
                    socketPool.remove(key)
                    getFail(IllegalStateException("创建的新socket是空的: address->$ipAdress port:$port"))
                    return
                }
                socketPool.put(key, SoftReference<Socket>(newSocket))
                newSocket
            } else {
                if (!obj.isConnected) {
                    obj.connect(
                        InetSocketAddress.createUnresolved(ipAdress, port),
                        reConnectTimeout
                    )
                    var connect = false
                    //查询socket是否连接成功
                    val startTime = System.currentTimeMillis()
                    // Polls isConnected until reConnectTimeout milliseconds pass; with a timeout
                    // of 3000 it gives up 3000 ms after startTime.
                    while (System.currentTimeMillis() - startTime < reConnectTimeout) {
                        if (obj.isConnected) {
                            connect = true
                            break
                        }
                    }
                    if (connect) {
                        //连接上了
                        releaseConnect(key)
                        obj
                    } else {
                        //没连接上,尝试再创建一个
                        obj.close()
                        // The replacement is stored even when getNewSocket returns null; that null
                        // then reaches the branch below, which removes the key and calls getFail.
                        getNewSocket(ipAdress, port).also {
                            socketPool.put(key, SoftReference<Socket>(it))
                        }
                    }
                } else {
                    obj
                }
            }

            socket?.let {
                getSuccess(it)
            } ?: kotlin.run {
                //释放缓存
                socketPool.remove(key)
                getFail(IllegalStateException("获取的socket为空 ipAddress:$ipAdress port:$port"))
            }
        } catch (e: Exception) {
            //释放缓存
            socketPool.remove(key)
            // Any exception thrown while reusing, connecting or creating the socket clears the
            // pool entry and is passed to getFail.
            getFail.invoke(e)
            return
        }
    }


    /**
     * 释放所有socket连接
     */

    fun releaseConnectPool() {
        for (item in socketPool.entries) {
            // releaseConnect already removes the key, and ConcurrentHashMap allows removal while
            // its entries are iterated.
            releaseConnect(item.key)
            socketPool.remove(item.key)
        }
    }

    /**
     * 释放一个连接
     */
    fun releaseConnect(key: String) {
        socketPool[key]?.get()?.let {
            // Uses the socket's hashCode, the same key the extbuffer property uses, so the
            // socket's buffer is dropped along with it.
            bufferMap.remove(it.hashCode())
            it.close()
        }
        socketPool.remove(key)
    }

    /**
     * Yields null when the address category does not match the current network state. The Socket
     * constructor connects at once and throws on failure. Every listener in
     * SocketCreateManager.mListener is then told about the new socket, and one that throws is
     * logged without stopping the rest.
     */
    private fun getNewSocket(ipAddress: String, port: Int): Socket? {
        val socket = when {
            //非局域网
            IpUtils.isPublicIp(ipAddress) && NetStatusManager.isEnableToInternet -> {
                Socket(ipAddress, port)
            }
            IpUtils.isPrivateIp(ipAddress) && NetStatusManager.netType == NetType.WIFI -> {
                Socket(ipAddress, port)
            }
            else -> {
                null
            }
        }
        socket?.let {
            SocketCreateManager.mListener.forEach {
                try {
                    it.invoke(ipAddress, port, socket)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return socket
    }

    override fun onAppDeamonCheck() {
    }

    fun check() {
        // Removes entries whose reference was collected or whose socket is not connected, and
        // closes any such socket that is still reachable.
        synchronized(TcpSocketManage::class) {
            for (item in socketPool.entries) {
                if (item.value == null) {
                    socketPool.remove(item.key)
                    continue
                }
                // 仅保留已连接的socket，其余关闭并移出连接池
                if (item.value.get()?.isConnected != true) {
                    item.value?.get()?.close()
                    socketPool.remove(item.key)
                }
            }
        }
    }
}
