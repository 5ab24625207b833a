/*
 * Exposes message senders for Bluetooth, LAN socket and cloud socket traffic by casting shared
 * client singletons to IMessageSender, and adds or removes callbacks in the shared listener
 * registries of the Bluetooth, UDP and TCP layers. Each add method registers the callback at once;
 * when a Lifecycle is given, it then attaches an observer on the main thread that removes the same
 * callback on ON_DESTROY. Removal always goes through the matching rm method and needs the same
 * key and the same lambda instance. The object also holds module-wide settings (device-name
 * filter, domain, user id, per-endpoint message times) and tears down devices and connections in
 * clear.
 */
package com.sydanor.net.api

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.alibaba.fastjson.JSONObject
import com.sydanor.net.api.abs.IMessageSender
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.BleWrapperCallback2
import com.sydanor.net.lan.ble.deamon.BleClient
import com.sydanor.net.lan.ble.message.abs.BaseBleMessage
import com.sydanor.net.lan.ble.ota.jieli.JLOtaHandler
import com.sydanor.net.lan.ble.ota.jieli.JLOtaManage
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import com.sydanor.net.lan.ble.status.BleCallbackListenerManage
import com.sydanor.net.lan.ble.status.BleCmdResultListenerManage
import com.sydanor.net.lan.ble.status.BleOnOrOffManage
import com.sydanor.net.lan.ble.status.BleScanListenerManage
import com.sydanor.net.lan.tcp.TcpSocketManage
import com.sydanor.net.lan.tcp.deamon.NetTcpWriteClient
import com.sydanor.net.lan.tcp.deamon.WifiWriteTcpClient
import com.sydanor.net.lan.tcp.message.NetTcpMessage
import com.sydanor.net.lan.tcp.message.WifiTcpMessage
import com.sydanor.net.lan.tcp.status.ServerSendMessageToClientListenerManager
import com.sydanor.net.lan.tcp.status.ServerSendMessageToClientListenerManager2
import com.sydanor.net.lan.tcp.status.SocketCreateManager
import com.sydanor.net.lan.tcp.status.SocketSendMessageToClientManager
import com.sydanor.net.lan.tcp.status.WifiDeviceSendMessageToClientListenerManager
import com.sydanor.net.lan.udp.WifiUdpServer
import com.sydanor.net.lan.udp.pojo.UdpDeviceInfo
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds only process-wide state, so a listener added without a Lifecycle stays registered until
 * its rm method is called with the same arguments.
 */
object NetApi {

    /**
     * 蓝牙消息发送器
     */
    val bleSender get() = BleClient.get() as IMessageSender<BaseBleMessage>

    @JvmName("bleSenderOf")
    fun getBleSender() = bleSender

    /**
     * 蓝牙心跳消息发送器
     */
    fun getBleHeartSender() = BleClient.get() as IMessageSender<BaseBleMessage>

    /**
     * Socket 发送器
     */
    val wifiTcpSender get() = WifiWriteTcpClient.get() as IMessageSender<WifiTcpMessage>

    /**
     * Renamed for the same reason as bleSenderOf: the wifiTcpSender property's generated getter
     * already takes the name getWifiTcpSender.
     */
    @JvmName("wifiTcpSenderOf")
    fun getWifiTcpSender() = wifiTcpSender

    /**
     * 云端发送器
     */
    val netTcpSender get()  = NetTcpWriteClient.get() as IMessageSender<NetTcpMessage>

    /**
     * Renamed so it does not clash with the getter generated for netTcpSender.
     */
    @JvmName("netTcpSenderOf")
    fun getNetTcpSender() = netTcpSender

    /**
     * 广播服务端对象
     */
    val wifiUdpServer get()  = WifiUdpServer.get()

    /**
     * 监听 Udp 广播
     * @param lifecycle Lifecycle
     * @param listener Function1<String, Unit>
     */
    fun addUdpBroadcastListener(lifecycle: Lifecycle? = null, listener: (String) -> Unit) {
        // The listener is registered synchronously before any lifecycle check, and the lifecycle
        // is also handed to the UDP server; removal later matches by listener instance, so callers
        // must keep the lambda they passed in.
        WifiUdpServer.get().addBroadcastListener(lifecycle, listener)
        lifecycle?.let {
            // Lifecycle.addObserver must be called on the main thread, so the observer is attached
            // in a coroutine on Dispatchers.Main and may be attached only after this method has
            // returned.
            GlobalScope.launch(Dispatchers.Main) {
                // An observer added to an already destroyed lifecycle would never receive
                // ON_DESTROY, so in that case the listener is removed directly instead of waiting
                // for an event.
                if (it.currentState == Lifecycle.State.DESTROYED) rmUdpBroadcastListener(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // Only ON_DESTROY triggers removal; every other event is ignored, and the
                        // observer itself stays on the lifecycle.
                        rmUdpBroadcastListener(listener)
                    }
                })
            }
        }
    }

    fun rmUdpBroadcastListener(listener: (String) -> Unit) {
        WifiUdpServer.get().rmBroadcastListener(listener)
    }

    /**
     * 增加Wifi消息监听承载器
     * @param lifecycle Lifecycle?
     * @param deviceId String 设备id
     * @param listener Function2<JSONObject, Device, Unit>
     */
    fun addWifiDeviceSendMessageToClientListener(lifecycle: Lifecycle? = null, deviceId: String, listener: (JSONObject, Device) -> Unit) {
        // Listeners are stored per deviceId, so removal needs both the same deviceId and the same
        // lambda instance; the lifecycle handling below follows the same pattern as the UDP
        // listener.
        WifiDeviceSendMessageToClientListenerManager.addListener(deviceId, listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmWifiDeviceSendMessageToClientListener(deviceId, listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmWifiDeviceSendMessageToClientListener(deviceId, listener)
                    }
                })
            }
        }
    }

    fun rmWifiDeviceSendMessageToClientListener(deviceId: String, listener: (JSONObject, Device) -> Unit) {
        WifiDeviceSendMessageToClientListenerManager.rmListener(deviceId, listener)
    }

    //中转承载器 Function3<String, String, Int, Unit>
    fun addSocketSendMessageListener(lifecycle: Lifecycle? = null, ipAddress: String, port: Int, listener: (String, String, Int) -> Unit) {
        val ipKey = "$ipAddress:$port"
        SocketSendMessageToClientManager.addListener(ipKey, listener)
        // Unlike the other add methods, the coroutine is launched even when lifecycle is null;
        // then currentState is null rather than DESTROYED, the safe call skips addObserver, and
        // the listener simply stays registered.
        GlobalScope.launch(Dispatchers.Main) {
            if (lifecycle?.currentState == Lifecycle.State.DESTROYED) rmSocketSendMessageListener(ipAddress, port, listener)
            else lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    rmSocketSendMessageListener(ipAddress, port, listener)
                }
            })
        }
    }

    fun rmSocketSendMessageListener(ipAddress: String, port: Int, listener: (String, String, Int) -> Unit) {
        val ipKey = "$ipAddress:$port"
        SocketSendMessageToClientManager.rmListener(ipKey, listener)
    }

    //Function2<Map<String, String>, Device, Unit>
    fun addServerSendMessageToClientListener(lifecycle: Lifecycle? = null, deviceId: String, listener: (Map<String, String>, Device) -> Unit) {
        // Keyed by deviceId and delivered with a string map plus the Device; a lifecycle, if
        // given, removes it on destroy.
        ServerSendMessageToClientListenerManager.addListener(deviceId, listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmServerSendMessageToClientListener(deviceId, listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmServerSendMessageToClientListener(deviceId, listener)
                    }
                })
            }
        }
    }

    fun rmServerSendMessageToClientListener(deviceId: String, listener: (Map<String, String>, Device) -> Unit) {
        ServerSendMessageToClientListenerManager.rmListener(deviceId, listener)
    }

    //Function1<Map<String, String>, Unit>
    fun addServerSendMessageToClientListener2(lifecycle: Lifecycle? = null, listener: (Map<String, String>) -> Unit) {
        // Not keyed by device, so the listener is registered once in a single shared list and is
        // removed by instance only.
        ServerSendMessageToClientListenerManager2.addListener(listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmServerSendMessageToClientListener2(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmServerSendMessageToClientListener2(listener)
                    }
                })
            }
        }
    }

    fun rmServerSendMessageToClientListener2(listener: (Map<String, String>) -> Unit) {
        ServerSendMessageToClientListenerManager2.rmListener(listener)
    }

    /**
     * 监听蓝牙结果
     * @param lifecycle Lifecycle
     * @param deviceId String
     * @param listener Function3<Int, BleCmdResult, Device, Unit> 0: 错误码 1: 蓝牙返回的结果
     */
    fun addBleCmdResultListener(lifecycle: Lifecycle? = null, deviceId: String, listener: (Int, BleCmdResult, Device) -> Unit) {
        // Goes into the registry for bound devices keyed by deviceId; per the KDoc, the Int passed
        // to the listener is an error code and the BleCmdResult is the Bluetooth reply.
        BleCmdResultListenerManage.addBindBleCmdResultListener(deviceId, listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmBleCmdResultListener(deviceId, listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmBleCmdResultListener(deviceId, listener)
                    }
                })
            }
        }
    }

    fun rmBleCmdResultListener(deviceId: String, listener: (Int, BleCmdResult, Device) -> Unit) {
        BleCmdResultListenerManage.rmBindBleCmdResultListener(deviceId, listener)
    }

    //Function3<Int, BleCmdResult, Device, Unit>
    fun addUnBindDeviceCmdResultListener(lifecycle: Lifecycle? = null, macAddress: String, listener: (Int, BleCmdResult, Device) -> Unit) {
        // Uses a separate registry for unbound devices keyed by MAC address, so it must be removed
        // with rmUnBindDeviceCmdResultListener, not rmBleCmdResultListener.
        BleCmdResultListenerManage.addUnBindBleCmdResultListener(macAddress, listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmUnBindDeviceCmdResultListener(macAddress, listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmUnBindDeviceCmdResultListener(macAddress, listener)
                    }
                })
            }
        }
    }

    fun rmUnBindDeviceCmdResultListener(macAddress: String, listener: (Int, BleCmdResult, Device) -> Unit) {
        BleCmdResultListenerManage.rmUnBindBleCmdResultListener(macAddress, listener)
    }

    //Function1<Boolean, Unit> 蓝牙已打开?
    fun addBleStatusListener(lifecycle: Lifecycle? = null, listener: (Boolean) -> Unit) {
        // Per the comment above, the Boolean passed to the listener tells whether Bluetooth is
        // switched on.
        BleOnOrOffManage.addBleStatusListener(listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmBleStatusListener(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmBleStatusListener(listener)
                    }
                })
            }
        }
    }

    fun rmBleStatusListener(listener: (Boolean) -> Unit) {
        BleOnOrOffManage.rmBleStatusListener(listener)
    }

    /**
     * 扫描结果
     * @param lifecycle Lifecycle?
     * @param listener Function1<Boolean, Unit> true: 扫描开始  false 扫描结束
     */
    fun addBleScanStatusListener(lifecycle: Lifecycle? = null, listener: (Boolean) -> Unit) {
        // Adds directly to the shared scanStatusListeners collection; per the KDoc the listener
        // gets true when a scan starts and false when it ends.
        BleScanListenerManage.scanStatusListeners.add(listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmBleScanStatusListener(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmBleScanStatusListener(listener)
                    }
                })
            }
        }
    }

    /**
     * Removes by instance from the shared collection, so a new lambda with the same body is not
     * removed.
     */
    fun rmBleScanStatusListener(listener: (Boolean) -> Unit) {
        BleScanListenerManage.scanStatusListeners.remove(listener)
    }

    //Function3<String, Int, Socket, Unit>
    fun addSocketCreateListener(lifecycle: Lifecycle? = null, listener: (String, Int, Socket) -> Unit) {
        // The listener receives a String, an Int and the created Socket; lifecycle handling
        // matches the other add methods.
        SocketCreateManager.addListener(listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmSocketCreateListener(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmSocketCreateListener(listener)
                    }
                })
            }
        }
    }

    fun rmSocketCreateListener(listener: (String, Int, Socket) -> Unit) {
        SocketCreateManager.rmListener(listener)
    }

    /**
     * 蓝牙错误
     * @param lifecycle Lifecycle?
     * @param listener (Int) -> Unit
     */
    fun addBleScanErrorListener(lifecycle: Lifecycle? = null, listener: (Int) -> Unit) {
        // Adds to the shared bleScanErrorListeners collection; the Int is passed through as the
        // scan error value.
        BleScanListenerManage.bleScanErrorListeners.add(listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmBleScanErrorListener(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmBleScanErrorListener(listener)
                    }
                })
            }
        }
    }

    fun rmBleScanErrorListener(listener: (Int) -> Unit) {
        BleScanListenerManage.bleScanErrorListeners.remove(listener)
    }

    /**
     * 添加扫描监听
     * @param lifecycle Lifecycle?
     * @param listener Function1<BleScanPkgParser, Unit>
     */
    fun addDiscovertyBleDeviceListener(lifecycle: Lifecycle? = null, listener: (BleScanPkgParser) -> Unit) {
        // Each scan result reaches the listener as a BleScanPkgParser; the registration lives in
        // the shared deviceScanListeners collection.
        BleScanListenerManage.deviceScanListeners.add(listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmDiscovertyBleDeviceListener(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmDiscovertyBleDeviceListener(listener)
                    }
                })
            }
        }
    }

    fun rmDiscovertyBleDeviceListener(listener: (BleScanPkgParser) -> Unit) {
        BleScanListenerManage.deviceScanListeners.remove(listener)
    }

    /**
     * 添加扫描监听(其他品牌设备)
     * @param lifecycle Lifecycle?
     * @param listener Function3<BleDevice, Int, ByteArray, Unit>
     */
    fun addThirdDiscovertyBleDeviceListener(lifecycle: Lifecycle? = null, listener: (BleDevice, Int, ByteArray) -> Unit) {
        // For devices of other brands per the KDoc; the listener receives the BleDevice, an Int
        // and the raw ByteArray of the scan.
        BleScanListenerManage.thirdDeviceScanListeners.add(listener)
        lifecycle?.let {
            GlobalScope.launch(Dispatchers.Main) {
                if (it.currentState == Lifecycle.State.DESTROYED) rmThirdDiscovertyBleDeviceListener(listener)
                else it.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        rmThirdDiscovertyBleDeviceListener(listener)
                    }
                })
            }
        }
    }

    fun rmThirdDiscovertyBleDeviceListener(listener: (BleDevice, Int, ByteArray) -> Unit) {
        BleScanListenerManage.thirdDeviceScanListeners.remove(listener)
    }

    /**
     * Module-internal device-name filter with a single default entry; since the field is a var
     * holding a mutable list, it can be replaced or edited in place.
     */
    internal var filterBleDeviceNames: MutableList<String> = mutableListOf("TT")

    /**
     * Empty until setTinyDomain is called; nothing in this object checks the value passed in.
     */
    internal var tinyDomain: String = ""

    fun setTinyDomain(domain: String) {
        tinyDomain = domain
    }

    /**
     * Empty until setUserId is called; getUserId returns the current value, including the empty
     * default.
     */
    internal var userId = ""

    fun getUserId() = userId

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun lanCanFindDevice(deviceId: String): Boolean {
        // True only when the UDP server's device map already holds this id, so a device that has
        // not yet been seen on the LAN reads as not found.
        return wifiUdpServer.udpWifiDeviceById.containsKey(deviceId)
    }

    fun getLanUdpDevice(deviceId: String): UdpDeviceInfo? {
        // Returns null when no entry exists for deviceId.
        return wifiUdpServer.udpWifiDeviceById[deviceId]
    }

    fun isScanDevice(macAddress: String): Boolean {
        // Uses a null check on the map lookup, so both a missing MAC and a MAC mapped to null
        // count as not scanned.
        return BleScanListenerManage.scanRecords[macAddress] != null
    }

    fun getNewJlOtaManage(device: SingleBleDevice): JLOtaHandler {
        // Every call builds a new JLOtaManage bound to the given device and returns it as a
        // JLOtaHandler; no instance is cached or shared.
        return JLOtaManage(device)
    }

    /**
     * Clears device instances, the TCP connection pool, queued Bluetooth connect events and all
     * Bluetooth connections in that order; listener registries, userId, tinyDomain and
     * sendMessageTimeRecorder are left as they were.
     */
    fun clear() {
        // 清理设备实例
        DeviceManage.clear()
        // 释放 TCP 连接池
        TcpSocketManage.releaseConnectPool()
        // 清理 蓝牙队列
        BleHelper.clearConnectEvent()
        // 关闭所有连接
        BleHelper.getBle().disconnectAll()
    }

    // ip:port, time
    internal val sendMessageTimeRecorder = mutableMapOf<String, Long>()

    fun getLastAcceptServerMessageTime(ipAddress: String, port: Int): Long {
        val key = "$ipAddress:$port"
        return sendMessageTimeRecorder[key] ?: 0
    }

    fun setServerDiscoveryListener(listener: (BleDevice) -> Unit) {
        // A single slot: each call replaces the previously set listener rather than adding another
        // one.
        BleCallbackListenerManage.serverDiscoveryListener = listener
    }

    fun addBleCallbackListener(macAddress: String, listener: BleWrapperCallback2) {
        // One callback per MAC address; registering again for the same address replaces the
        // earlier callback.
        BleCallbackListenerManage.bleCallbackListeners[macAddress] = listener
    }

    fun rmBleCallbackListener(macAddress: String) {
        // Removes whatever callback is stored for the MAC, with no check of which instance it is.
        BleCallbackListenerManage.bleCallbackListeners.remove(macAddress)
    }


}
