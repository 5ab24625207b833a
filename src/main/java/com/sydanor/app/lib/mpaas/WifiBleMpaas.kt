/*
 * Connects a device page in the mini-program container to a Wi-Fi + BLE device. Page events arrive
 * at MpaasChannelImpl. In BLE mode most are handed to Action objects built with this bridge.
 * Otherwise a command is built from currentDevice and sent through the LAN and server TCP senders.
 * Replies come back through three listeners registered in onPrepare under the device id. Only
 * replies whose sn SnManage.isEffect accepts are stamped with device_id and passed to the page by
 * sendMessageToTiny. onCreate opens the BLE bridge's channel and binds the microphone service
 * once; onDestory closes both.
 */
package com.sydanor.app.lib.mpaas

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.device.wifi.WifiUpdateFragment
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.utils.sendSearchDeviceStatusByGet
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView
import kotlin.jvm.internal.Ref

/**
 * Page bridge for a Wi-Fi + BLE device. Commands go out over the LAN TCP link and the server link
 * with the same sn, as in WifiMpaas. While the device can only be reached over BLE
 * (isNeedUseBleOption), each page request is handed to the BLE bridge of the same device.
 */
open class WifiBleMpaas(device: WifiBleDevice) : Mpaas(device) {

    /**
     * Listeners and commands read this at call time, so reassigning it redirects later sends.
     * Listeners already registered stay keyed to the id read in onPrepare.
     */
    var currentDevice: WifiBleDevice = device

    /**
     * Built over the same device. Its channel is opened and closed only by this channel's onCreate
     * and onDestory, and onUpdateFirmWare calls it directly in BLE mode.
     */
    val bleMpaas: BleMpaas = BleMpaas(device)

    override val channelImpl: MpaasChannel by lazy {
        MpaasChannelImpl()
    }

    /**
     * Set true on resume and by onSendCmdToDevice outside BLE mode. Set false on stop and when
     * microphone collection stops.
     */
    var isSendApplet = true

    private fun isBleMode() = currentDevice.isNeedUseBleOption()

    var serverSendMessageToClientListener: (params: Map<String, String>, device: Device) -> Unit =
        { message, _ ->
            try {
                // "message" holds JSON text. Malformed text lands in the catch below and is
                // dropped after printing.
                val json = JSON.parseObject(message.get("message"))
                if (json != null && SnManage.isEffect(json.getString("sn"))) {
                    json.put("device_id", currentDevice.deviceId)
                    // Replies are not passed to the page while the device was opened from scene or
                    // automation creation, so those pages don't receive live device traffic.
                    if (currentDevice.isfromSceneCreate != "SceneCreate") {
                        if (currentDevice.isfromAutoCreate != "AutoCreate") {
                            this.sendMessageToTiny(json)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    /**
     * Only "get" answers carrying "state" are used. For example, state {"1":1,"online":1} loses
     * "online" and goes to getToTinyParmsCmd10 as {"data":{"1":1}}.
     */
    var serverSendMeesageToClientCmdGetListener: (params: Map<String, String>, device: Device) -> Unit =
        { message, _ ->
            if (message["cmd"] == "get") {
                message["state"]?.let {
                    val jsonData = JSONObject.parseObject(it)
                    jsonData.remove("online")
                    sendMessageToTiny(currentDevice.getToTinyParmsCmd10("{\"data\":$jsonData}"))
                }
            }
        }

    /**
     * LAN replies get the same sn filter as server replies, but without the scene and automation
     * check.
     */
    var deviceSendMessageToClientListener: (it: JSONObject, device: Device) -> Unit =
        { message, _ ->
            if (SnManage.isEffect(message.getString("sn"))) {
                message.put("device_id", currentDevice.deviceId)
                sendMessageToTiny(message)
            }
        }

    /**
     * Inner, so every handler reads the outer bridge's currentDevice, listeners and bleMpaas.
     */
    open inner class MpaasChannelImpl : Mpaas.MpaasChannelBaseImpl() {
        // 防止数据太过频繁，限制300毫秒
        var time: Long = System.currentTimeMillis()

        /**
         * Makes the microphone service bind only on the first onCreate of this channel instance.
         */
        var isService = true
        protected var audioConnection: ServiceConnection = AudioServiceConnection()

        override fun onPrepare(filter: H5EventFilter?) {
            super.onPrepare(filter)
            // With a null deviceId no listener is registered, but the status request below is
            // still sent.
            currentDevice.deviceId?.let {
                NetApi.addServerSendMessageToClientListener(lifecycle, it, serverSendMessageToClientListener)
                NetApi.addServerSendMessageToClientListener(lifecycle, it, serverSendMeesageToClientCmdGetListener)
                NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, it, deviceSendMessageToClientListener)
            }
            // Sent after the listeners are in place, so a reply on either link can reach the page.
            currentDevice.sendSearchDeviceStatusByGet()
        }

        override fun onCreate() {
            super.onCreate()
            // The BLE bridge is never opened by the container itself; it is created with this page
            // so that its BLE replies reach the page while the device is in BLE mode.
            bleMpaas.channelImpl.onCreate()
            if (isService) {
                isService = false
                AppInit.context.let {
                    it.bindService(
                        Intent(it, MicrophoneService::class.java),
                        audioConnection,
                        Context.BIND_AUTO_CREATE
                    )
                }
            }
        }

        /**
         * Closes the BLE bridge's channel and stops any recording before unbinding the microphone
         * service.
         */
        override fun onDestory() {
            super.onDestory()
            bleMpaas.channelImpl.onDestory()
            MicrophoneManage.stopRecordAudio()
            AppInit.context.unbindService(audioConnection)
        }

        override fun onStop() {
            super.onStop()
            isSendApplet = false
        }

        override fun onResume() {
            super.onResume()
            isSendApplet = true
        }

        override fun onGetDeviceState(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // The Action receives this bridge and runs at once. Its Unit result is what the return
            // gives back.
            if (isBleMode()) return GetDeviceStateAction(this@WifiBleMpaas, event, context, result)()
            val jsonStr = event.param.getJSONObject("msg").toJSONString()
            // One fresh sn is shared by both copies, so SnManage can match a reply from either
            // link.
            val sn = SnManage.createSn()
            currentDevice.let {
                sendDataToWifi(
                    it.getWifiToDeviceSearchDeviceInfoCmd2(jsonStr, sn),
                    it.localhostTcpIpAddress, it.localhostTcpPort, sn
                )
                // The first argument 2 is passed to getToServerPublish as a literal; the LAN copy
                // uses its own search command instead.
                sendDataToNet(
                    it.getToServerPublish(2, jsonStr, sn),
                    it.serverTcpIpAddress, it.serverITcpPort, sn
                )
            }
        }

        override fun onSendCmdToDevice(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // Outside BLE mode this override only sets isSendApplet.
            if (isBleMode()) return SendCmdToDeviceAction(this@WifiBleMpaas, event, context, result)()
            isSendApplet = true
        }

        override fun onSendCmdToDeviceByType101(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // The base handler runs first. A missing "cmd" ends the method there, with nothing
            // sent on either link.
            super.onSendCmdToDeviceByType101(event, context, result)
            val cmd = event.param.getInteger("cmd") ?: return  //命令编号
            val jsonStr = event.param.getJSONObject("msg").toJSONString()//发送的消息
            val sn = SnManage.createSn()
            // The same cmd number picks the LAN order and the server publish type.
            currentDevice.let { dev ->
                sendDataToWifi(
                    dev.getWifiCmdOrder(cmd, jsonStr, sn),
                    dev.localhostTcpIpAddress, dev.localhostTcpPort, sn
                )
                sendDataToNet(
                    dev.getToServerPublish(cmd, jsonStr, sn), dev.serverTcpIpAddress, dev.serverITcpPort, sn
                )
            }
        }

        override fun onSwitchTheme(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // In BLE mode the Action replaces the base handler entirely; otherwise the base
            // handler runs as in other devices.
            if (isBleMode()) return SwitchThemeAction(this@WifiBleMpaas, event, context, result)()
            super.onSwitchTheme(event, context, result)
        }

        override fun onGroupControlRegularUpdate(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode()) return GroupControlRegularUpdateAction(this@WifiBleMpaas, event, context, result)()
            super.onGroupControlRegularUpdate(event, context, result)
        }

        override fun onGroupControlTimingQuery(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode()) return GroupControlTimingQueryAction(this@WifiBleMpaas, event, context, result)()
            super.onGroupControlTimingQuery(event, context, result)
        }

        /**
         * 固件升级
         */
        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // BLE mode uses the BLE bridge's firmware flow. Otherwise the Wi-Fi update screen
            // opens and this page closes.
            if (isBleMode()) return bleMpaas.channelImpl.onUpdateFirmWare(event, context, result)
            SkipUtils.skip(WifiUpdateFragment(currentDevice))
            close()
        }

        // 采集分贝
        override fun onCollectDecibels(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode()) return CollectDecibelsAction(this@WifiBleMpaas, event, context, result)()
            // Recording starts with 91. Levels go to a handler that holds this channel and the
            // bridge.
            MicrophoneManage.startRecordAudio(91)
            MicrophoneManage.listenerDecibelsDevice(CollectDecibelsValueHandler(this, this@WifiBleMpaas))
        }

        override fun onStartCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode()) return StartCollectionMicrophoneAction(this@WifiBleMpaas, event, context, result)()
            // Same pattern as decibel collection, with 93 and the raw-data listener.
            MicrophoneManage.startRecordAudio(93)
            MicrophoneManage.listener(CollectMicrophoneDataHandler(this, this@WifiBleMpaas))
        }

        override fun onStopCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode()) return StopCollectionMicrophoneAction(this@WifiBleMpaas, event, context, result)()
            isSendApplet = false
            MicrophoneManage.stopRecordAudio()
            // After recording stops, the page gets {"msg":{"data":{"94":1}}}.
            val data = JSONObject().fluentPut("94", 1)
            sendMessageToTiny(JSONObject().fluentPut("msg", JSONObject().fluentPut("data", data)))
        }

        override fun onSincronizarAlFrente(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode()) return SincronizarAlFrenteAction(this@WifiBleMpaas, event, context, result)()
            // A 31-slot list of zeros, wrapped in a Ref so the handler can replace the whole list
            // as well as fill it.
            val list = Ref.ObjectRef<MutableList<Int>>()
            list.element = MutableList(31) { 0 }
            MicrophoneManage.listenerDecibels(SincronizarAlFrenteValueHandler(this@WifiBleMpaas, list, this))
        }

        /**
         * 发送数据给Wifi设备
         */
        fun sendDataToWifi(data: String?, address: String, port: Int, sn: String) {
            // Null data sends nothing; a null sender drops the message silently.
            data?.let {
                TcpMessageBuilder.WifiMessageBuilder(it).let { builder ->
                    builder.tcpAddress(address)
                    builder.tcpPort(port)
                    builder.noneAcceptData(SendDataToWifiDoneReceiver)
                    builder.acceptData(SendDataToWifiJsonReceiver)
                    // The sn passed to build is the one the reply listeners later check with
                    // SnManage.isEffect.
                    NetApi.getWifiTcpSender()?.sendMessage(builder.build(sn = sn))
                }
            }
        }

        /**
         * 发送数据给Net设备(外网tcp)
         */
        fun sendDataToNet(data: String?, address: String, port: Int, sn: String) {
            // Mirrors sendDataToWifi with the server link's builder, receivers and sender. Null
            // data or a null sender likewise sends nothing.
            data?.let {
                TcpMessageBuilder.NetMessageBuilder(it).let { builder ->
                    builder.tcpAddress(address)
                    builder.tcpPort(port)
                    builder.noneAcceptData(SendDataToNetDoneReceiver)
                    builder.acceptData(SendDataToNetMapReceiver)
                    NetApi.getNetTcpSender()?.sendMessage(builder.build(sn = sn))
                }
            }
        }

        override fun getCustomTitleNav(): BaseAbsTitleView {
            // The title bar gets an EditWifiBleAction bound to this bridge.
            return DeviceMpaasTitleView(AppInit.context, device, EditWifiBleAction(this@WifiBleMpaas))
        }
    }
}
