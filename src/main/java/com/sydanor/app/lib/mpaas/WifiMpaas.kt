/*
 * Connects an H5 page to one Wi-Fi device, passing messages both ways. When the page is prepared,
 * three listeners are registered for the device id; each forwards incoming device or server
 * messages to the page through sendMessageToTiny once their sn passes SnManage.isEffect. Most page
 * requests are encoded and sent twice with one fresh sn: as a frame to the device's local TCP
 * address and as a publish to the server TCP address. The two microphone streams share the `time`
 * field, so together they send at most one frame per 300 ms. The isSendApplet flag controls
 * whether the decibel window reaches the page, and the bound MicrophoneService supplies
 * MicrophoneManage with its binder.
 */
package com.sydanor.app.lib.mpaas

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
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
import com.sydanor.app.ui.page.device.DeviceDetailsFragment
import com.sydanor.app.ui.page.device.wifi.WifiUpdateFragment
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.utils.sendSearchDeviceStatusByGet
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

class WifiMpaas(device: SingleWifiDevice) : Mpaas(device) {

    /**
     * Every listener and handler reads addresses, ids and command builders from this device. It
     * starts as the constructor's device.
     */
    var currentDevice: SingleWifiDevice = device

    /**
     * Created once, on first access.
     */
    override val channelImpl: MpaasChannel by lazy {
        MpaasChannelImpl()
    }

    /**
     * Only the decibel window in onSincronizarAlFrente checks this flag. onSendCmdToDevice and
     * onResume set it; onStopCollectionMicrophone and onStop clear it.
     */
    var isSendApplet = true

    /**
     * Parses params["message"] as JSON. Only a non-null object whose sn passes isEffect gets
     * device_id added and is forwarded. Malformed JSON is caught and printed, so nothing is
     * forwarded for it.
     */
    var serverSendMessageToClientListener: (params: Map<String, String>, device: Device) -> Unit =
        { message, _ ->
            try {
                val json = JSON.parseObject(message.get("message"))
                if (json != null && SnManage.isEffect(json.getString("sn"))) {
                    json.put("device_id", currentDevice?.deviceId)
                    // A device whose flags mark it as opened from scene creation or from auto
                    // creation receives no forwarded server messages from this listener.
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
     * Acts only on cmd "get" with a state entry. For example, state {"online":1,"power":0} becomes
     * {"power":0}, is wrapped as {"data":{"power":0}}, and goes through getToTinyParmsCmd10 before
     * reaching the page.
     */
    var serverSendMeesageToClientCmdGetListener: (params: Map<String, String>, device: Device) -> Unit =
        { message, _ ->
            if (message["cmd"] == "get") {
                message["state"]?.let {
                    val jsonData = JSONObject.parseObject(it)
                    jsonData.remove("online")
                    currentDevice?.let { dev -> sendMessageToTiny(dev.getToTinyParmsCmd10("{\"data\":$jsonData}")) }
                }
            }
        }


    /**
     * The message arrives already parsed. Apart from the sn check, nothing filters it, and the
     * scene and auto flags are not consulted here.
     */
    var deviceSendMessageToClientListener: (it: JSONObject, device: Device) -> Unit =
        { message, _ ->
            if (SnManage.isEffect(message.getString("sn"))) {
                message.put("device_id", currentDevice?.deviceId)
                sendMessageToTiny(message)
            }
        }

    /**
     * An inner class, so it reads and writes the outer currentDevice, isSendApplet and listeners
     * directly.
     */
    inner class MpaasChannelImpl : Mpaas.MpaasChannelBaseImpl() {
        // 防止数据太过频繁，限制300毫秒
        var time: Long = System.currentTimeMillis()

        override fun onPrepare(request: H5EventFilter?) {
            super.onPrepare(request)
            // With a null deviceId no listeners are registered, but the status request below is
            // still sent. Registration comes first, so listeners are already in place when that
            // request goes out.
            currentDevice?.deviceId?.let {
                NetApi.addServerSendMessageToClientListener(
                    lifecycle,
                    it,
                    serverSendMessageToClientListener
                )
                NetApi.addServerSendMessageToClientListener(
                    lifecycle,
                    it,
                    serverSendMeesageToClientCmdGetListener
                )
                NetApi.addWifiDeviceSendMessageToClientListener(
                    lifecycle,
                    it,
                    deviceSendMessageToClientListener
                )
            }
            currentDevice?.let {
                it.sendSearchDeviceStatusByGet()
            }
        }

        override fun onGetDeviceState(data: H5Event, context: H5BridgeContext, result: JSONObject) {
            // One sn is shared by the local info frame and the server publish of type 2, so both
            // copies of the request carry the same serial.
            val jsonStr = data.param.getJSONObject("msg").toJSONString()
            val sn = SnManage.createSn()
            currentDevice?.let {
                sendDataToWifi(
                    it.getWifiToDeviceSearchDeviceInfoCmd2(
                        jsonStr,
                        sn
                    ), it.localhostTcpIpAddress, it.localhostTcpPort, sn
                )
                sendDataToNet(
                    it.getToServerPublish(2, jsonStr, sn),
                    it.serverTcpIpAddress,
                    it.serverITcpPort,
                    sn
                )
            }
        }

        override fun onSendCmdToDevice(data: H5Event, context: H5BridgeContext, result: JSONObject) {
            // Re-enables forwarding of the decibel window to the page; nothing is sent to the
            // device from this handler.
            isSendApplet = true
        }

        override fun onSendCmdToDeviceByType101(
            data: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            super.onSendCmdToDeviceByType101(data, context, result)
            // If cmd is missing, the handler returns after the super call and sends nothing.
            val cmd = data.param.getInteger("cmd") ?: return  //命令编号
            val jsonStr = data.param.getJSONObject("msg").toJSONString()//发送的消息
            val sn = SnManage.createSn()
            currentDevice?.let { dev ->
                SingleWifiDevice().let {
                    sendDataToWifi(
                        it.getWifiCmdOrder(cmd, jsonStr, sn),
                        dev.localhostTcpIpAddress, dev.localhostTcpPort, sn
                    )
                    sendDataToNet(
                        dev.getToServerPublish(cmd, jsonStr, sn), dev.serverTcpIpAddress, dev.serverITcpPort, sn
                    )
                }

            }
        }

        /**
         * 固件升级
         *
         * @param data
         * @param context
         * @param result
         */
        override fun onUpdateFirmWare(
            data: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // Opens the firmware update page for this device, then closes the current page.
            currentDevice?.let {
                SkipUtils.skip(WifiUpdateFragment(it))
                close()
            }
        }

        /**
         * 发送数据给Wifi设备
         */
        private fun sendDataToWifi(data: String?, address: String, port: Int, sn: String) {
            // Null data sends nothing. The success and fail callbacks are empty, so the outcome is
            // not reported, and if getWifiTcpSender() returns null the frame is dropped.
            data?.let {
                TcpMessageBuilder.WifiMessageBuilder(it).let {
                    it.tcpAddress(address)
                    it.tcpPort(port)
                    it.sendSuccess {
                    }
                    it.sendFail {
                    }
                    NetApi.getWifiTcpSender()?.sendMessage(it.build(sn = sn))
                }
            }
        }


        // 采集分贝
        override fun onCollectDecibels(
            data: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // Each reading is converted to level ((decibels - 30) * 3.6) clamped to 0..360. For
            // example, 80 gives 180, 20 gives -36 and becomes 0, and 140 gives 396 and becomes
            // 360.
            MicrophoneManage.startRecordAudio(91)
            MicrophoneManage.listenerDecibelsDevice { decibels ->
                if (System.currentTimeMillis() - time >= 300) {
                    time = System.currentTimeMillis()
                    val sn = SnManage.createSn()
                    val arr = listOf(2, 3, 4, 5, 6)
                    val value =
                        ((decibels - 30) * 3.6).toInt().coerceIn(0, 360)
                    // Only attribute 5 carries the measured level. Attributes 2, 3, 4 and 6 are
                    // always sent with the fixed values written here.
                    val data = "{2: 0, 3: 65535, 4:500, 5: $value, 6: 1000}"
                    val jsonObject = JSONObject()
                    jsonObject.put("attr", arr)
                    jsonObject.put("data", JSONObject.parseObject(data))
                    val str = jsonObject.toString()
                    currentDevice?.let { dev ->
                        sendDataToWifi(
                            dev.getWifiToDeviceSetDevicePropertyCmd3(str, sn),
                            dev.localhostTcpIpAddress,
                            dev.localhostTcpPort,
                            sn
                        )
                        sendDataToNet(
                            dev.getToServerPublish(3, str, sn),
                            dev.serverTcpIpAddress,
                            dev.serverITcpPort,
                            sn
                        )
                    }
                }
            }
        }

        override fun onStopCollectionMicrophone(
            data: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // The flag is cleared before recording stops, so no further window posts reach the
            // page. The page is then told {"msg":{"data":{"94":1}}}.
            isSendApplet = false
            MicrophoneManage.stopRecordAudio()
            val jsonObj = JSONObject()
            val msg = JSONObject()
            val data = JSONObject()
            data.put("94", 1)
            msg.put("data", data)
            jsonObj.put("msg", msg)
            sendMessageToTiny(jsonObj)
        }

        override fun onStartCollectionMicrophone(
            data: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            MicrophoneManage.startRecordAudio(93)
            // The first 12 entries become byte values: entry / 300, capped at 255, with anything
            // below 10 forced to 0. For example, 6000 gives 20, 2400 gives 8 and becomes 0, and
            // 90000 gives 300 and becomes 255. Arrays with 12 or fewer entries never trigger a
            // send.
            MicrophoneManage.listener { data ->
                val currentTime = System.currentTimeMillis()
                val varints = mutableListOf<Int>()
                for (i in 0 until data.size) {
                    if (i < 12) {
                        val decibels = data[i]
                        var value = decibels / 300
                        if (value > 255) {
                            value = 255
                        }
                        if (value < 10) {
                            value = 0
                        }
                        varints.add(value)
                    } else {
                        // currentTime is read once per callback, and `time` is reset right after a
                        // send. Later indices in the same callback therefore fail this check, so
                        // at most one frame goes out per callback.
                        if (currentTime - time >= 300) {
                            time = System.currentTimeMillis()
                            val sn = SnManage.createSn()
                            // 制造hex字符串
                            var hexStr = ""
                            for (l in varints) {
                                // The 12 values are appended in order, each converted by
                                // Conversion.intToHexStr(l, 2), and sent as attribute 21.
                                hexStr += Conversion.intToHexStr(l, 2)
                            }
                            val arr = listOf<Int>(21)
                            // 制作数据
                            val json = "{\"21\":\"$hexStr\"}"
                            val jsonObject = JSONObject()
                            jsonObject.put("attr", arr)
                            jsonObject.put("data", JSONObject.parseObject(json))
                            val str = jsonObject.toString()
                            currentDevice?.let { dev ->
                                sendDataToWifi(
                                    dev.getWifiToDeviceSetDevicePropertyCmd3(str, sn),
                                    dev.localhostTcpIpAddress,
                                    dev.localhostTcpPort,
                                    sn
                                )
                                sendDataToNet(
                                    dev.getToServerPublish(3, str, sn),
                                    dev.serverTcpIpAddress,
                                    dev.serverITcpPort,
                                    sn
                                )
                            }
                        }
                    }
                }
            }
        }

        override fun onSincronizarAlFrente(
            data: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // A sliding window of 31 levels, all 0 at the start, posted in full to the page under
            // key "95".
            var list = mutableListOf(
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
            )


            // Nothing is posted while isSendApplet is false, and the window is not updated then
            // either.
            MicrophoneManage.listenerDecibels { decibels ->
                if (isSendApplet) {
                    if (list.size > 0)
                        // The oldest entry is always dropped and the new one added, capped at
                        // 255, so the window keeps its length.
                        list.removeAt(0)
                    // Level = ((decibels - 30) * 3.6) - 40. Negative results become 1, an exact 0
                    // stays 0, and results above 255 are capped. For example, 60 gives 68, 35
                    // gives -22 and becomes 1, and 120 gives 284 and becomes 255.
                    val value = (((decibels - 30) * 3.6).toInt() - 40)
                        .let {
                            when {
                                it < 0 -> 1
                                else -> it
                            }
                        }
                    list.add(if (value > 255) 255 else value)

                    val jsonObj = JSONObject()
                    val msg = JSONObject()
                    val data = JSONObject()
                    data.put("95", list)
                    msg.put("data", data)
                    jsonObj.put("msg", msg)
                    sendMessageToTiny(jsonObj)
                }

            }
        }

        /**
         * 发送数据给Net设备(外网tcp)
         */
        private fun sendDataToNet(data: String?, address: String, port: Int, sn: String) {
            // Same pattern as sendDataToWifi, but uses the server TCP sender. A null sender drops
            // the message silently.
            data?.let {
                TcpMessageBuilder.NetMessageBuilder(it).let {
                    it.tcpAddress(address)
                    it.tcpPort(port)
                    it.sendSuccess {
                    }
                    it.sendFail {
                    }
                    NetApi.getNetTcpSender()?.sendMessage(it.build(sn = sn))
                }
            }
        }

        /**
         * Title-bar edit action: opens the detail page for currentDevice.
         */
        val onClickEditListenerWIFL: () -> Unit = {
            SkipUtils.skip(DeviceDetailsFragment(currentDevice))
        }


        override fun onCreate() {
            super.onCreate()
            // isService is cleared before binding, so each channel instance binds the service at
            // most once.
            if (isService) {
                isService = false
                AppInit.context?.let {
                    it.bindService(
                        Intent(it, MicrophoneService::class.java),
                        audioConnection,
                        Context.BIND_AUTO_CREATE
                    )
                }
            }
        }

        override fun onDestory() {
            // Recording stops before the service is unbound.
            super.onDestory()
            MicrophoneManage.stopRecordAudio()
            AppInit.context?.let {
                it.unbindService(audioConnection)
            }
        }

        var isService = true
        /**
         * On connect, the binder is stored in MicrophoneManage only if it is a MicrophoneBinder.
         * On disconnect, the stored binder is left as it is.
         */
        protected var audioConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                (service as? MicrophoneService.MicrophoneBinder)?.let {
                    MicrophoneManage.binder = it
                }
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
            }
        }

        override fun onStop() {
            super.onStop()
            // Forwarding of the decibel window stays paused from onStop until the next onResume.
            isSendApplet = false
        }

        override fun onResume() {
            super.onResume()
            isSendApplet = true
        }

        override fun getCustomTitleNav(): BaseAbsTitleView {
            // Built from the app context, the base class's device and the edit action above.
            val titleView =
                DeviceMpaasTitleView(AppInit.context, device, onClickEditListenerWIFL)
            return titleView
        }

    }
}
