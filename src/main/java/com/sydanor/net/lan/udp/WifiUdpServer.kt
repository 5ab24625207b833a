/*
 * Runs LAN device discovery on one background thread. The thread broadcasts a JSON search command
 * over UDP, then collects replies for a five-second window. Each raw reply goes to the registered
 * listeners, and the parsed device info is cached by id and by ip, and copied onto matching
 * TcpLocalhostAction devices. startSearchDevices opens the window and starts or wakes the thread,
 * which parks on a lock condition between searches. A network-status listener ends the current
 * search, clears both caches and, on Wi-Fi, starts a new search.
 */
package com.sydanor.net.lan.udp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alibaba.fastjson.JSONObject
import com.sydanor.common.BuildConfig
import com.sydanor.common.Config
import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.common.utils.BgHandler
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.TcpLocalhostAction
import com.sydanor.net.lan.udp.pojo.UdpDeviceInfo
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class WifiUdpServer : Thread(), IChecker {
    companion object {
        @Volatile
        private var mInstance: WifiUdpServer? = null
        /**
         * Double-checked locking. mInstance is volatile, so a thread that reads it as non-null
         * sees a fully built instance.
         */
        fun get(): WifiUdpServer {
            if (mInstance == null) {
                synchronized(WifiUdpServer::class.java) {
                    if (mInstance == null) {
                        mInstance = WifiUdpServer()
                    }
                }
            }
            return mInstance!!
        }

        /**
         * A getter, so each broadcast reads the current value of the mutable UdpConstant address.
         */
        private val UDP_HOST_NAME: String get() = UdpConstant.UDP_BOARDCAST_ADDRESS
        private val UDP_PORT: Int = UdpConstant.UDP_BOARDCAST_PORT

        internal var UDP_SERVER_TAG = "-->UDPServer"
    }

    init {
        // Closing the socket makes a blocked receive throw, so the loop breaks and parks before
        // the caches are cleared. The sixteen extra broadcasts are only sent if udpServer is open
        // when each one runs.
        NetStatusManager.addListener { old, type, isSwitch ->
            isRunUdpServer = false
            udpServer?.close()

            udpWifiDeviceById.clear()
            udpWifiDeviceByIp.clear()

            if (type == NetType.WIFI) {
                startSearchDevices()
                repeat(16) {
                    sendBroadcast()
                }
            }
        }
    }

    /**
     * End of the search window in epoch milliseconds. It is reset to 0 once the window has passed.
     */
    private var stopTime: Long = 0
    internal var udpServer: DatagramSocket? = null
    private val bgHandler by lazy { BgHandler.newHandler }
    private var isRunUdpServer: Boolean = true
    /**
     * A 2048-byte receive buffer shared by every packet. A longer datagram is cut to this size.
     */
    internal var bytes: ByteArray = ByteArray(1024 * 2)
    /**
     * Both caches are synchronized wrappers, so iterating one must hold that map's own lock. The
     * id key (did) may be null.
     */
    internal var udpWifiDeviceById: MutableMap<String?, UdpDeviceInfo> = Collections.synchronizedMap(LinkedHashMap())
    internal var udpWifiDeviceByIp: MutableMap<String, UdpDeviceInfo> = Collections.synchronizedMap(LinkedHashMap())

    private val udpServerLock: ReentrantLock by lazy { ReentrantLock() }
    private val condition: Condition = udpServerLock.newCondition()
    /**
     * Set by handCheck and consumed by the thread, so a signal sent before the thread awaits is
     * not lost.
     */
    private var isSearchPending: Boolean = false


    /**
     * CopyOnWriteArrayList lets callListener iterate while listeners are added or removed,
     * including removal from inside a callback.
     */
    internal var mListener: MutableList<(String) -> Unit> = CopyOnWriteArrayList()

    /**
     * 添加监听
     */
    fun addBroadcastListener(lifecycle: Lifecycle? = null, listener: (String) -> Unit) {
        // With a lifecycle, the listener is removed on ON_DESTROY. Without one, the caller must
        // call rmBroadcastListener.
        mListener.add(listener)
        lifecycle?.addObserver(
            LifecycleEventObserver { source, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    rmBroadcastListener(listener)
                }
            }
        )
    }

    /**
     * 删除监听
     */
    fun rmBroadcastListener(listener: (String) -> Unit) {
        // Lambdas compare by reference, so the same instance given to addBroadcastListener must be
        // passed here.
        mListener.remove(listener)
    }

    /**
     * 接收局域网设备的广播应答，搜索结束后挂起等待下次唤醒
     */
    override fun run() {
        // Each outer pass is one search: receive until the window closes or the socket fails, then
        // park in finally until the next handCheck.
        while (true) {
            try {
                val packet = DatagramPacket(bytes, bytes.size)

                // A socket left open by an ended search is kept: the next search's broadcast may
                // already have gone out through it. A new socket sends the search's broadcast
                // itself, as one sent while the old socket was closed went nowhere.
                val socket = udpServer?.takeIf { !it.isClosed } ?: DatagramSocket().also {
                    udpServer = it
                    sendBroadcast()
                }
                udpServer = socket

                while (isRunUdpServer) {
                    val data: String = try {
                        // Reset before each receive, because receive shrinks the packet length to
                        // the size of the last datagram.
                        packet.length = bytes.size
                        // The timeout is the time left in the window, at least 1 ms because 0
                        // would block forever. For example, with 1200 ms left, receive waits at
                        // most 1200 ms.
                        socket.soTimeout = maxOf(1L, stopTime - System.currentTimeMillis()).toInt()
                        socket.receive(packet)
                        // Only the text before the first tail separator is kept. A reply without
                        // the separator is kept whole.
                        String(bytes, 0, packet.length).split(Config.MESSAGE_TAIL_SEPARATE)[0]
                    } catch (ex: SocketTimeoutException) {
                        // A timeout that comes before the window ends just retries with the
                        // remaining time.
                        if (System.currentTimeMillis() > stopTime) {
                            stopTime = 0L
                            isRunUdpServer = false
                        }
                        continue
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        // Any other failure, including a close from stopSearchDevices or the
                        // network listener, closes the socket so the next pass creates a new one.
                        socket.close()
                        break
                    }
                    try {
                        callListener(data)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        // Replies must be JSON with the device fields under "msg". Anything else
                        // is logged and skipped, after the listeners have already seen the raw
                        // text.
                        val udpDeviceInfo = JSONObject.parseObject(data).getJSONObject("msg")
                            .toJavaObject(UdpDeviceInfo::class.java)
                        udpWifiDeviceById[udpDeviceInfo.did] = udpDeviceInfo
                        udpWifiDeviceByIp[udpDeviceInfo.ip] = udpDeviceInfo
                        attachToDevice(udpDeviceInfo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // This check is also needed after each reply, because steady traffic would
                    // keep receive from ever timing out.
                    if (System.currentTimeMillis() > stopTime) {
                        stopTime = 0L
                        isRunUdpServer = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This runs after every pass, even one that threw, so the thread always parks
                // here. isSearchPending guards against spurious wakeups.
                udpServerLock.lock()
                try {
                    while (!isSearchPending) {
                        condition.await()
                    }
                    isSearchPending = false
                } finally {
                    udpServerLock.unlock()
                }
            }
        }
    }

    /**
     * 局域网设备信息和设备绑定
     */
    private fun attachToDevice(udpDeviceInfo: UdpDeviceInfo) {
        // Only devices already known to DeviceManage that implement TcpLocalhostAction get the LAN
        // ip, the build-configured TCP port and checkOnline set to 1.
        val device = DeviceManage.findDeviceById(udpDeviceInfo.did)
        if (device is TcpLocalhostAction) {
            device.localhostTcpIpAddress = udpDeviceInfo.ip
            device.localhostTcpPort = BuildConfig.WIFI_TCP_PORT
            device.checkOnline = 1
        }
    }

    /**
     * 回调所有监听
     */
    private fun callListener(data: String) {
        for (function in mListener) {
            function.invoke(data)
        }
    }

    fun sendBroadcast() {
        // Runs on the shared background handler. The packet is sent only while udpServer is open
        // and is dropped otherwise.
        BgHandler.handler.post {
            try {
                // sn is the send time in milliseconds.
                val sendBuf: ByteArray =
                    ("""
                {"cmd":0,"pv":0,"sn":"${System.currentTimeMillis().toString()}","msg":{}}
            """.trimIndent() + Config.MESSAGE_TAIL_SEPARATE).toByteArray()
                val sendPacket = DatagramPacket(sendBuf, sendBuf.size)
                sendPacket.port = UDP_PORT
                val address = InetAddress.getByName(UDP_HOST_NAME)
                sendPacket.address = address
                if (udpServer?.isClosed == false)
                    udpServer?.send(sendPacket)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }
    /*
    * 清空byte数组
    * */
    private fun clearBytes(bytes: ByteArray) {
        for (i in bytes.indices) {
            bytes[i] = 0
        }
    }

    /**
     * 恢复接收Socket初始状态，继续接收。
     */
    fun startSearchDevices() {
        bgHandler.removeCallbacksAndMessages(null)
        // Opens a five-second window. A call during a running search extends the window to five
        // seconds from now.
        stopTime = System.currentTimeMillis() + 5000
        isRunUdpServer = true
        // Starts the thread on first use or wakes it if it is parked. A loop that is already
        // receiving just picks up the new stopTime.
        handCheck()
        // If udpServer is still closed when this runs, the broadcast is dropped. The run loop
        // sends its own broadcast when it opens a new socket.
        sendBroadcast()
    }

    /**
     * 停止接收
     */
    fun stopSearchDevices() {
        // Closing makes a blocked receive throw, so the loop exits without waiting for the
        // timeout.
        isRunUdpServer = false
        udpServer?.apply {
            close()
        }
    }

    override fun onAppDeamonCheck() {

    }

    private fun handCheck() {
        // 没启动则启动
        if (!this.isAlive) {
            // The first pass after start needs no signal, because run opens a socket and
            // broadcasts by itself.
            this.start()
            return
        }
        udpServerLock.lock()
        try {
            isSearchPending = true
            condition.signal()
        } finally {
            udpServerLock.unlock()
        }
    }

    /**
     * 移除设备局域网缓存
     */
    fun removeDeviceLanCache(deviceId: String?) {
        udpWifiDeviceById.remove(deviceId)
        var ip: String? = null
        // Finds the ip entry by scanning for a matching did while holding the map's lock. If
        // several entries match, only the last one found is removed.
        synchronized(udpWifiDeviceByIp) {
            for (data in udpWifiDeviceByIp) {
                if (data.value.did == deviceId) {
                    ip = data.value.ip
                }
            }
        }
        ip?.let {
            udpWifiDeviceByIp.remove(it)
        }
    }

    /**
     * 判断局域网设备的在线状态
     */
    fun isLocalhostOnline(deviceId: String?): Boolean {
        // True only while a reply from this id is cached, that is, since the last network change
        // or removal.
        return udpWifiDeviceById[deviceId] != null
    }
}
