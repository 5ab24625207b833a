/*
 * Connects a Zigbee group's tiny mini-program page to every Wi-Fi member of that group. H5 events
 * from the page become property commands, which are fanned out to each member over both LAN TCP
 * and the server. Replies from the server or a device are passed back to the page only when
 * SnManage.isEffect accepts their sn. Group properties are cached in groupProperty, seeded from
 * Repository on the first write and saved back after each merge, so onCreate and onGetDeviceState
 * can replay the last known state. Microphone features bind MicrophoneService once, then stream
 * readings to the devices or the page, either throttled by the shared time field or gated by
 * isSendApplet.
 */
package com.sydanor.app.lib.mpaas.group

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.rxLifeScope
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.device.group.ZigbeeGroupDevice
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.mpaas.cnav.GroupTinyNavigationBar
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.group.GroupSettingFragment
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.utils.sendSearchDeviceStatusByGet
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView
import com.hjq.toast.ToastUtils

class ZigbeeGroupMpaas(device: ZigbeeGroupDevice) : Mpaas(device) {
    /**
     * Built lazily on first access; the inner channel reads the outer listeners, currentDevice and
     * isSendApplet, which are all outer properties.
     */
    override val channelImpl: MpaasChannel by lazy {
        MpaasChannelImpl()
    }

    /**
     * Group whose deviceId tags relayed messages and whose groupDevices receive every fanned-out
     * command.
     */
    var currentDevice: ZigbeeGroupDevice = device


    /**
     * Handles server pushes: the "message" entry is parsed as JSON, and it is forwarded only if
     * its sn is accepted. A parse result of null is skipped, and malformed JSON is printed and
     * dropped, so a bad push never reaches the page.
     */
    var serverSendMessageToClientListener: (data: Map<String, String>, device: Device) -> Unit = { data: Map<String, String>, _ ->
        try {
            val json = JSON.parseObject(data["message"])
            if (null != json) {
                if (SnManage.isEffect(json.getString("sn"))) {
                    // The page gets the group's id rather than a member's, so it can treat the
                    // reply as coming from the group.
                    json["device_id"] = currentDevice?.deviceId
                    sendMessageToTiny(json)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    /**
     * Handles the same server stream as the listener above, but reacts only to cmd "get" entries
     * carrying a state. It wraps that state as {"data":state} through the group's
     * getToTinyParmsCmd10.
     */
    var serverSendMeesageToClientCmdGetListener: (data: Map<String, String>, device: Device) -> Unit = { data: Map<String, String>, _ ->
        if (data["cmd"] == "get") {
            data["state"]?.let {
                currentDevice?.let { device ->
                    sendMessageToTiny(device.getToTinyParmsCmd10("{\"data\":$it}"))
                }
            }
        }
    }

    /**
     * Handles messages a device sends directly. It uses the same sn filter as the server path and
     * mutates the received object in place by adding the group id.
     */
    var deviceSendMessageToClientListener: (data: JSONObject, device: Device) -> Unit = { data: JSONObject, _ ->
        if (SnManage.isEffect(data.getString("sn"))) {
            data["device_id"] = currentDevice?.deviceId
            val params = data
            sendMessageToTiny(params)
        }
    }

    /**
     * Passed to the custom title bar so its edit action opens the group settings screen for this
     * group.
     */
    val onClickEditListener: () -> Unit = {
        SkipUtils.skip(GroupSettingFragment(currentDevice))
    }


    /**
     * Read only by the decibel listener in onSincronizarAlFrente. onStop and
     * onStopCollectionMicrophone clear it, which pauses that stream to the page without removing
     * the listener.
     */
    var isSendApplet = true


    /**
     * Each override below answers one H5 event or page lifecycle step. Device commands all reuse
     * one fan-out: for each member that is a WifiBleDevice or SingleWifiDevice, one cmd3 LAN frame
     * and one type-3 server publish are built with the same sn and both are sent. Members of any
     * other type are skipped.
     */
    inner class MpaasChannelImpl : MpaasChannelBaseImpl() {
        /**
         * Merged group property cache that lives as long as this channel. It starts empty, which
         * is what triggers the seed from Repository.
         */
        val groupProperty = JSONObject()
        /**
         * Registers the three listeners for the group id with the host lifecycle, then asks the
         * group for its current status so replies start arriving.
         */
        override fun onPrepare(filter: H5EventFilter?) {
            super.onPrepare(filter)
            currentDevice?.deviceId?.let {
                NetApi.addServerSendMessageToClientListener(lifecycle, it, serverSendMessageToClientListener)
                NetApi.addServerSendMessageToClientListener(lifecycle, it, serverSendMeesageToClientCmdGetListener)
                NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, it, deviceSendMessageToClientListener)
            }
            currentDevice?.sendSearchDeviceStatusByGet()
        }


        /**
         * Replays the stored group property to the page as {"msg":{"data":property}}. When nothing
         * is stored, no message is sent.
         */
        override fun onGetDeviceState(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            currentDevice?.deviceId?.let {
                val repository = Repository.globalRepository
                val property = repository.getGroupDeviceProperty(it)
                property?.let {
                    val msg = JSONObject()
                    val param = JSONObject()
                    param["data"] = property
                    msg["msg"] = param
                    sendMessageToTiny(msg)
                }
            }


        }


        /**
         * Merges one incoming command into groupProperty and saves the result. Example: stored
         * {"1":true,"2":50} and incoming data {"2":80} give {"1":true,"2":80}; later keys
         * overwrite earlier ones.
         */
        fun sysnDevicePropertys(json: JSONObject) {
            val property = json.getJSONObject("msg").getJSONObject("data")
            // The seed happens only while the cache is empty. If the stored value does not convert
            // to a JSONObject, the merge starts from the incoming data alone.
            if (groupProperty.isEmpty()) {
                currentDevice?.deviceId?.let {
                    (JSON.toJSON(Repository.globalRepository.getGroupDeviceProperty(it)) as? JSONObject)?.let { stored ->
                        groupProperty.putAll(stored)
                    }
                }
            }
            property.entries.forEach {
                groupProperty.put(it.key, it.value)
            }

            currentDevice?.deviceId?.let {
                val repository = Repository.globalRepository
                repository.setGroupDeviceProperty(it, groupProperty)
            }

        }


        /**
         * The order matters: the cache is merged first, then the page's whole "msg" object is sent
         * unchanged as the command body, and finally the merged cache is echoed back so the page
         * shows the combined state.
         */
        override fun onSendCmdToDevice(event: H5Event, context: H5BridgeContext, result: JSONObject) {

            val dataParam = event.param

            sysnDevicePropertys(dataParam)

            val msg = event.param.getJSONObject("msg").toJSONString()
            // One sn is shared by every member and both transports, so the listeners accept
            // replies to this command from either path.
            val sn = SnManage.createSn()
            currentDevice?.groupDevices?.forEach { device ->
                when (device) {
                    is WifiBleDevice -> {
                        val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(msg, sn)
                        val netData = device.getToServerPublish(3, msg, sn)
                        sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)

                        sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                    }
                    is SingleWifiDevice -> {
                        val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(msg, sn)
                        val netData = device.getToServerPublish(3, msg, sn)
                        sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)
                        sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                    }
                }
            }

            //发送数据给tiny
            val msgJson = JSONObject()
            val param = JSONObject()
            param["data"] = groupProperty
            msgJson["msg"] = param
            sendMessageToTiny(msgJson)
        }

        /**
         * A null frame (a member could not build one) sends nothing. The success and fail
         * callbacks are empty, so the outcome is not reported back. If getWifiTcpSender returns
         * null, the message is not sent.
         */
        fun sendDataToWifi(wifiData: String?, tcpIpAddress: String, tcpPort: Int, sn: String) {
            wifiData?.let {
                val wifiMessage = TcpMessageBuilder.WifiMessageBuilder(wifiData)
                wifiMessage.tcpAddress(tcpIpAddress)
                wifiMessage.tcpPort(tcpPort)
                wifiMessage.sendSuccess {

                }
                wifiMessage.sendFail {

                }
                val message = wifiMessage.build(sn)
                NetApi.getWifiTcpSender()?.sendMessage(message)
            }

        }

        /**
         * Mirrors sendDataToWifi for the server connection, taking its sender from getNetTcpSender
         * instead.
         */
        fun sendDataToNet(netData: String?, tcpIpAddress: String, tcpPort: Int, sn: String) {
            netData?.let {
                val netMessage = TcpMessageBuilder.NetMessageBuilder(it)
                netMessage.tcpAddress(tcpIpAddress)
                netMessage.tcpPort(tcpPort)
                netMessage.sendSuccess {

                }
                netMessage.sendFail {

                }
                val message = netMessage.build(sn)
                NetApi.getNetTcpSender()?.sendMessage(message)
            }
        }

        /**
         * Last send time, shared by the decibel and spectrum streams. Each stream's throttle
         * therefore also counts sends made by the other.
         */
        var time = System.currentTimeMillis()
        /**
         * Only the first entry of attr is used. The page gets an immediate echo; the timing is
         * saved through toGroupTiming, and only after that succeeds is it pushed to members.
         * Example: attr "[7]" with data {"7":"X"} saves {"7":"X"} and then pushes
         * {"attr":[7],"data":{"7":"X"}}.
         */
        override fun onGroupControlRegularUpdate(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val dataParam = event.param
            val device_id = dataParam.getString("device_id")
            val type = dataParam.getString("type")
            val msg = dataParam.getJSONObject("msg")
            val attr = JSON.parseArray(msg.getString("attr"), Int::class.java)
            val data = msg.getJSONObject("data")
            val value = data.getString(attr[0].toString())
            val json = JSONObject()
            json[attr[0].toString()] = value
            val edit = json.toString()
            val msgJson = JSONObject()
            msgJson["device_id"] = device_id
            msgJson["type"] = type
            val param = JSONObject()
            param["attr"] = attr[0]
            val vv1 = JSONObject()
            vv1[attr[0].toString()] = value
            param["data"] = vv1
            msgJson["msg"] = param
            sendMessageToTiny(msgJson)
            // Runs in the outer rxLifeScope. A failure in the save or the fan-out is shown as a
            // toast of the exception message, and members are then not updated.
            this@ZigbeeGroupMpaas.rxLifeScope.launch({
                Repository.globalRepository.toGroupTiming("${this@ZigbeeGroupMpaas.device.deviceId}", edit).await()
                val attri123 = listOf<Int>(attr[0])
                val param = JSONObject()
                param["attr"] = attri123
                val vv1 = JSONObject()
                vv1[attr[0].toString()] = value
                param["data"] = vv1
                val edit = param.toString()

                val sn = SnManage.createSn()
                currentDevice?.groupDevices?.forEach { device ->
                    when (device) {
                        is WifiBleDevice -> {
                            val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(edit, sn)
                            val netData = device.getToServerPublish(3, edit, sn)
                            sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)

                            sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                        }
                        is SingleWifiDevice -> {
                            val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(edit, sn)
                            val netData = device.getToServerPublish(3, edit, sn)
                            sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)
                            sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                        }
                    }
                }
            }, {
                ToastUtils.show(it.message.toString())
            }, onFinally = {

            }, onStart = {

            })
        }
        /**
         * Reads the group's timer JSON from the server and returns the entry keyed by the first
         * attr to the page.
         */
        override fun onGroupControlTimingQuery(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val dataParam = event.param
            val device_id = dataParam.getString("device_id")
            val type = dataParam.getString("type")
            val msg = dataParam.getJSONObject("msg")
            val attr = JSON.parseArray(msg.getString("attr"), Int::class.java)
            this@ZigbeeGroupMpaas.rxLifeScope.launch({

                val po = Repository.globalRepository.getGroupDeviceInfo(device_id).await()
                val timer = po.timer
                // Default payload, kept when the group has no timer string or the timer has a null
                // or empty entry for this attr.
                var data = "00000000000000000000000000000000000000000000000000"
                if (timer != null && timer != "") {
                    val resualt = JSONObject.parseObject(timer).getString(attr[0].toString())
                    if (resualt != null && resualt != "") {
                        data = resualt
                    }
                }
                val msgJson = JSONObject()
                msgJson["device_id"] = device_id
                msgJson["type"] = type
                val param = JSONObject()
                param["attr"] = attr[0]
                val vv1 = JSONObject()
                vv1[attr[0].toString()] = data
                param["data"] = vv1
                msgJson["msg"] = param
                sendMessageToTiny(msgJson)
            }, {
                ToastUtils.show(it.message.toString())
            }, onFinally = {

            }, onStart = {

            })
        }



        /**
         * Starts recording in mode 91 and drives members from decibel readings. The readings are
         * sent at most once per 200 ms, and every member gets the same five-attribute frame.
         */
        override fun onCollectDecibels(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            MicrophoneManage.startRecordAudio(91)
            MicrophoneManage.listenerDecibelsDevice {
                if (System.currentTimeMillis() - time >= 200) {
                    time = System.currentTimeMillis()
                    val sn = SnManage.createSn()
                    val attr = listOf(2, 3, 4, 5, 6)

                    // Maps the reading onto 0..360. Example: 80 gives (50×3.6)=180; 20 gives −36,
                    // which becomes 0; 140 gives 396, which becomes 360.
                    var length = ((it - 30) * 3.6).toInt()
                    if (length < 0) {
                        length = 0
                    }
                    if (length > 360) {
                        length = 360
                    }
                    val json = JSONObject()
                    json["attr"] = attr
                    json["data"] = JSONObject.parseObject("{2: 0, 3: 65535, 4:500, 5: $length, 6: 1000}")
                    val edit = json.toString()
                    currentDevice?.groupDevices?.forEach { device ->
                        when (device) {
                            is WifiBleDevice -> {
                                val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(edit, sn)
                                val netData = device.getToServerPublish(3, edit, sn)
                                sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)

                                sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                            }
                            is SingleWifiDevice -> {
                                val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(edit, sn)
                                val netData = device.getToServerPublish(3, edit, sn)
                                sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)
                                sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                            }
                        }

                    }


                }

            }
        }

        /**
         * Clearing the flag before stopping keeps the page-facing listener from sending a late
         * reading. The page is then told with data key "94" set to 1.
         */
        override fun onStopCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = false
            MicrophoneManage.stopRecordAudio()

            val json = JSONObject()
            val msg = JSONObject()
            val data = JSONObject()
            data["94"] = 1
            msg["data"] = data
            json["msg"] = msg
            sendMessageToTiny(json)
        }

        /**
         * Stopping first ends any earlier recording mode before mode 93 starts.
         */
        override fun onStartCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {

            isSendApplet = true
            MicrophoneManage.stopRecordAudio()
            MicrophoneManage.startRecordAudio(93)
            MicrophoneManage.listener {
                val currentTimeMillis = System.currentTimeMillis()



                // The first 12 values are scaled by /300 and clamped: results above 255 become
                // 255, and results below 10 become 0. Example: 6000 gives 20, 2700 gives 9 then 0,
                // and 90000 gives 300 then 255.
                val stringBuilder1 = ArrayList<Int>()
                for (i in it.indices) {
                    if (i < 12) {
                        var length = it[i] / 300
                        if (length > 255) {
                            length = 255
                        }
                        if (length < 10) {
                            length = 0
                        }
                        stringBuilder1.add(length)
                    } else {
                        // currentTimeMillis is taken once per callback, while time is reset just
                        // below. After a send, later indexes in the same callback always fail this
                        // check, so each callback sends at most one frame, at index 12, and only
                        // when the array has more than 12 values.
                        if (currentTimeMillis - time < 100) {
                            continue
                        }

                        time = System.currentTimeMillis()
                        val sn = SnManage.createSn()


                        // Joins Conversion.intToHexStr(level, 2) for each of the 12 levels into
                        // the single string sent under attr 21.
                        var length = ""
                        for (index in stringBuilder1.indices) {
                            length += Conversion.intToHexStr(stringBuilder1[index], 2)
                        }

                        val attr = arrayListOf<Int>()

                        attr.add(21)
                        val json = JSONObject()
                        json["attr"] = attr
                        json["data"] = JSONObject.parseObject("{\"21\":\"$length\"}")
                        val edit = json.toString()
                        currentDevice?.groupDevices?.forEach { device ->
                            when (device) {
                                is WifiBleDevice -> {
                                    val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(edit, sn)
                                    val netData = device.getToServerPublish(3, edit, sn)
                                    sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)

                                    sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                                }
                                is SingleWifiDevice -> {
                                    val wifIData = device.getWifiToDeviceSetDevicePropertyCmd3(edit, sn)
                                    val netData = device.getToServerPublish(3, edit, sn)
                                    sendDataToWifi(wifIData, device.localhostTcpIpAddress, device.localhostTcpPort, sn)
                                    sendDataToNet(netData, device.serverTcpIpAddress, device.serverITcpPort, sn)
                                }
                            }
                        }


                    }
                }
            }
        }

        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {

        }

        /**
         * Registers a decibel listener only and starts no recording itself. While isSendApplet is
         * set, each reading updates a fixed-length window and the whole window is sent to the page
         * as "getDeviceMusicData".
         */
        override fun onSincronizarAlFrente(event: H5Event, context: H5BridgeContext, result: JSONObject) {


            isSendApplet = true
            val test = arrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            // rolling window of decibel levels shown by the tiny app
            val stringBuilder = mutableListOf<Int>()

            stringBuilder.addAll(test.toList())
            MicrophoneManage.listenerDecibels {
                if (isSendApplet) {
                    // Dropping the head before each add keeps the window at 31 entries: 31 becomes
                    // 30, then 31 again.
                    if (stringBuilder.size > 1) {
                        stringBuilder.removeAt(0)
                    }
                    // Example: 80 → 180 − 40 = 140. Results below zero are sent as 1, and values
                    // above 255 are appended as 255.
                    var length = ((it - 30) * 3.6).toInt()
                    length -= 40
                    if (length < 0) {
                        length = 1
                    }
                    stringBuilder.add(if (length > 255) 255 else length)
                    val data = JSONObject()
                    val msg = JSONObject()
                    val msgdata = JSONObject()
                    msgdata["95"] = stringBuilder
                    msg["data"] = msgdata
                    data["msg"] = msg
                    sendMessageToTiny(data, "getDeviceMusicData")
                }
            }


        }

        /**
         * Stops recording and unbinds the connection that onCreate bound, so MicrophoneManage is
         * not left recording after the page closes.
         */
        override fun onDestory() {
            super.onDestory()
            MicrophoneManage.stopRecordAudio()
            AppInit.context?.unbindService(audioConnection)
        }

        /**
         * On connect, the binder is stored in MicrophoneManage for the recording calls. A binder
         * of any other type is ignored, and disconnects change nothing.
         */
        protected var audioConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {

            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val binder = service as? MicrophoneService.MicrophoneBinder
                    ?: return
                MicrophoneManage.binder = binder
            }

        }

        /**
         * Binds MicrophoneService only on the first onCreate, because isService is cleared right
         * away. It then replays stored properties exactly as onGetDeviceState does.
         */
        override fun onCreate() {
            super.onCreate()
            if (isService) {
                isService = false
                AppInit.context?.let {
                    it.bindService(Intent(it, MicrophoneService::class.java), audioConnection, Context.BIND_AUTO_CREATE)
                }
            }
            currentDevice?.deviceId?.let {
                val repository = Repository.globalRepository
                val property = repository.getGroupDeviceProperty(it)
                property?.let {
                    val msg = JSONObject()
                    val param = JSONObject()
                    param["data"] = property
                    msg["msg"] = param
                    sendMessageToTiny(msg)
                }
            }



        }

        /**
         * Pauses the page-facing decibel stream while the page is not visible. onResume turns it
         * back on.
         */
        override fun onStop() {
            super.onStop()

            isSendApplet = false
        }

        override fun onResume() {
            super.onResume()
            isSendApplet = true
        }

        override fun getCustomTitleNav(): BaseAbsTitleView = GroupTinyNavigationBar(AppInit.context, currentDevice, onClickEditListener)

        /**
         * True until the first onCreate binds the microphone service, which keeps the bind to once
         * per channel.
         */
        var isService = true

    }


}
