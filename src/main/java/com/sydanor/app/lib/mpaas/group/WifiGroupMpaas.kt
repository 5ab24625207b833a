/*
 * Connects a group of Wi-Fi devices to an mPaaS H5 mini program page, with the inner
 * MpaasChannelImpl receiving the page's bridge events and answering through sendMessageToTiny. A
 * control command is merged into groupProperty and saved to the repository, then either sent to
 * each group member over local TCP and the server, or, when currentDevice is flagged "SceneCreate"
 * or "AutoCreate", written into the shared temporary scene in SceneUtils or mission in AutoUtils.
 * onPrepare registers three message listeners against the owner's lifecycle and requests the
 * current status. onCreate binds MicrophoneService once and pushes the stored group state. The
 * isSendApplet flag, changed by onResume, onStop and the microphone events, decides whether audio
 * readings reach the page.
 */
package com.sydanor.app.lib.mpaas.group

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder

import androidx.lifecycle.rxLifeScope

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.blankj.utilcode.util.LogUtils
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.mpaas.cnav.GroupTinyNavigationBar
import com.sydanor.app.lib.repository.Repository
import kotlin.jvm.internal.Ref
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.group.GroupSettingFragment
import com.sydanor.common.utils.toJson
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.utils.sendSearchDeviceStatusByGet
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

import kotlinx.coroutines.delay

/**
 * 群组设备
 */
class WifiGroupMpaas(device: WifiGroupDevice) : Mpaas(device) {
    /**
     * Lazy, so each instance has one channel, and channelImpl always returns the same one.
     */
    override val channelImpl: MpaasChannel by lazy { MpaasChannelImpl() }


    /**
     * 服务器消息监听器
     */
    var serverSendMessageToClientListener: (Map<String, String>, Device) -> Unit =
        { params, device ->
            try {
                // The "message" entry holds JSON text; a null result or a JSONException drops the
                // message, and the exception is only printed.
                val jsonObject = JSON.parseObject(params["message"])
                // The message is forwarded only when SnManage.isEffect accepts its sn.
                jsonObject?.let { json ->
                    if (SnManage.isEffect(json.getString("sn"))) {
                        // Stamps the group's own id on the message so the page can tell which
                        // device it is about.
                        json["device_id"] = currentDevice?.deviceId
                        // While the group is being used to build a scene or an automation, server
                        // pushes are not forwarded. This keeps live state from reaching the page
                        // during editing.
                        if(currentDevice.isfromSceneCreate!="SceneCreate" && currentDevice.isfromAutoCreate!="AutoCreate") {
                        sendMessageToTiny(json)
                        }
                    }
                }
            } catch (e: JSONException) {
                // Any other exception type is not caught here and propagates to the caller of the
                // listener.
                e.printStackTrace()
            }
        }
    /**
     * Registered on the same server channel as the listener above, so every server message reaches
     * both. This one acts only on cmd "get" and ignores the "message" entry.
     */
    var serverSendMeesageToClientCmdGetListener: (Map<String, String>, Device) -> Unit =
        { params, device ->
            if(params["cmd"] == "get"){
                // The state value is inserted into {"data":...} as raw text with no quoting. It
                // must therefore already be valid JSON, for example {"1":0} gives
                // {"data":{"1":0}}. A missing state sends nothing.
                currentDevice?.let { d ->
                    val get = params["state"]
                    get?.let {get ->
                        sendMessageToTiny(d.getToTinyParmsCmd10("{\"data\":$get}"))
                    }
                }
            }
        }

    /**
     * Handles messages from the member devices over the Wi-Fi path. The sn check is the same as
     * for server messages, but there is no scene/auto-create check, so these are forwarded in
     * every mode.
     */
    var deviceSendMessageToClientListener: (JSONObject, Device) -> Unit =
        { jsonObject, device ->
            if (SnManage.isEffect(jsonObject.getString("sn"))) {
                // jsonObject is changed in place before forwarding, so the caller's object also
                // carries device_id afterwards.
                jsonObject["device_id"] = currentDevice?.deviceId
                sendMessageToTiny(jsonObject)
            }
        }

    /**
     * The listeners and channel methods read this property each time they run, so a reassignment
     * takes effect for every later event.
     */
    var currentDevice: WifiGroupDevice = device


    /**
     * Passed to GroupTinyNavigationBar in getCustomTitleNav, and opens the settings page for
     * whatever currentDevice is at click time.
     */
    val onClickEditListener: () -> Unit = {
        SkipUtils.skip(GroupSettingFragment(currentDevice))
    }

    //定义变量判断是否传递
    var isSendApplet = true
    /**
     * One-shot guard for synsendtiny: once it has run, later calls on this instance do nothing.
     */
    var isHasSys = true

    //场景创建时, 把当前群组加入临时场景的群组端点
    private fun synsendtiny(event: H5Event) {
        // Precondition: SceneUtils.scenes_NewPo_linshi and its deviceGroupEndpoint list must be
        // non-null, because they are dereferenced with !!.
        if (isHasSys) {
            // a starts at 1 and is set to 0 once the group id is found, then never reset. Together
            // with the list growing after the first add, this means at most one endpoint is added
            // per call.
            var a = 1
            // Iterates once per group member, but every iteration does the same check on the group
            // id. Example: with 3 members and an empty list in scene-create mode, the first pass
            // adds the endpoint and the next two find it.
            currentDevice?.let {
                it.groupDevices?.let { it ->
                    for (i in it) {
                        // Aliases the shared list, so add() changes the temporary scene directly
                        // rather than a copy.
                        var listGroupDevice: MutableList<SceneNewPo.GroupEndpointItem>? = null
                        if (SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.size > 0) {
                            //检查当前群组是否已在场景中
                            for (j in SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.indices) {
                                if (currentDevice.deviceId == SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].groupId) {
                                    a = 0
                                }
                            }
                            // Only a group not already in the scene is added, with an empty
                            // payload "{}". Its real payload is filled in later by
                            // onSendCmdToDevice.
                            if (a == 1) {
                                listGroupDevice = SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint
                                listGroupDevice!!.add(
                                    SceneNewPo.GroupEndpointItem().apply {
                                        groupId = currentDevice.deviceId
                                        payload = "{}"
                                    }
                                )
                            }
                        } else {
                            // An empty list gets the group only in scene-create mode. In any other
                            // mode nothing is added, but the guard is still cleared below.
                            if (currentDevice.isfromSceneCreate == "SceneCreate") {
                                listGroupDevice = SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint
                                listGroupDevice!!.add(
                                    SceneNewPo.GroupEndpointItem().apply {
                                        groupId = currentDevice.deviceId
                                        payload = "{}"
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Cleared even when groupDevices is null or empty and nothing was added.
            isHasSys = false
        }
    }

    /**
     * Bridge-event handler bound to this WifiGroupMpaas instance. It reads and writes the outer
     * currentDevice and isSendApplet directly.
     */
    inner class MpaasChannelImpl : MpaasChannelBaseImpl() {
        /**
         * Merged latest value per attribute for this channel, built up over every command and
         * never cleared. It is sent back to the page after each command and stored in scene and
         * mission payloads.
         */
        val groupProperty = JSONObject()

         /**
          * Precondition: the event JSON must contain msg.data, otherwise the entries access fails
          * on null.
          */
         fun sysnDevicePropertys(json: JSONObject) {
            val json1 = json.getJSONObject("msg").getJSONObject("data")

            // Keys from the incoming data overwrite existing ones, and all other keys are kept.
            // Example: {"1":1} merged with {"2":0} gives {"1":1,"2":0}; merging {"1":0} then gives
            // {"1":0,"2":0}.
            for (entry in json1.entries) {
                groupProperty[entry.key] = entry.value
            }

            // The repository copy is what onCreate and onGetDeviceState later read back. With no
            // device id the merge stays in memory only.
            currentDevice?.deviceId?.let {
                Repository.globalRepository.setGroupDeviceProperty(it, groupProperty)
            }

        }

        /**
         * The listeners are bound to the outer lifecycle, and the values of the listener
         * properties at this moment are what gets registered.
         */
        override fun onPrepare(filter: H5EventFilter?) {
            super.onPrepare(filter)
            currentDevice?.deviceId?.let { deviceId ->
                NetApi.addServerSendMessageToClientListener(
                    this@WifiGroupMpaas.lifecycle,
                    deviceId,
                    serverSendMessageToClientListener
                )
                NetApi.addServerSendMessageToClientListener(this@WifiGroupMpaas.lifecycle, deviceId, serverSendMeesageToClientCmdGetListener)
                NetApi.addWifiDeviceSendMessageToClientListener(
                    this@WifiGroupMpaas.lifecycle,
                    deviceId,
                    deviceSendMessageToClientListener
                )


            }
            currentDevice?.let {
                // Asks the group for its status. The replies arrive through the listeners
                // registered just above, which is why registration comes first.
                it.sendSearchDeviceStatusByGet()
            }
        }

        /**
         * Replies only when the repository holds a stored property for this group. Otherwise the
         * page gets nothing.
         */
        override fun onGetDeviceState(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            currentDevice?.deviceId?.let { deviceId ->
                val deviceProperty =
                    Repository.globalRepository.getGroupDeviceProperty(deviceId)
                deviceProperty?.let { dp ->
                    if(currentDevice.isfromSceneCreate == "SceneCreate"){
                        // In scene-create mode the group is added to the temporary scene after a
                        // 100 ms delay on a Handler of the current thread's Looper. The method
                        // returns without sending state to the page.
                        Handler().postDelayed({
                            synsendtiny(event)
                        }, 100)
                        // Returns from onGetDeviceState itself, skipping the state reply below.
                        return
                    }else if(currentDevice.isfromAutoCreate == "AutoCreate"){
                        // Auto-create mode upserts a mission direction for this group: a matching
                        // targetId gets its payload replaced, otherwise a new direction with
                        // target 2 is appended. Both paths use the stored property as JSON text.
                        var a=0
                        // Precondition: AutoUtils.missions_NewPo_linshi and its directions list
                        // must be non-null.
                        if (AutoUtils.missions_NewPo_linshi?.directions!!.size>0){
                            for (j in AutoUtils.missions_NewPo_linshi?.directions!!.indices) {
                                if (currentDevice.deviceId == AutoUtils.missions_NewPo_linshi?.directions!![j].targetId) {
                                    val gp1 =  AutoUtils.missions_NewPo_linshi?.directions!![j].payload.toString()
                                    AutoUtils.missions_NewPo_linshi?.directions!![j].targetId = currentDevice.deviceId
                                    AutoUtils.missions_NewPo_linshi?.directions!![j].payload = deviceProperty.toJSONString()
                                    a=1
                                }
                            }
                            if(a==0){
                                AutoUtils.missions_NewPo_linshi?.directions!!.add(MissionsPo.DirectionsItem().apply {
                                    targetId = currentDevice.deviceId
                                    payload = deviceProperty.toJSONString()
                                    target = 2
                                })
                            }
                        }else{
                            AutoUtils.missions_NewPo_linshi?.directions!!.add(MissionsPo.DirectionsItem().apply {
                                targetId = currentDevice.deviceId
                                payload = deviceProperty.toJSONString()
                                target = 2
                            })
                        }
                    }
                    // Reached in auto-create mode and in normal mode. The stored property is
                    // returned as {"msg":{"data":...}}.
                    sendMessageToTiny(
                        JSONObject().also {
                            it["msg"] = JSONObject().also { d ->
                                d["data"] = dp
                            }
                        })
                }
            }
        }


        /**
         * The command is always merged and saved first, so groupProperty already holds it when the
         * scene or mission payloads below are written.
         */
        override fun onSendCmdToDevice(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val json = event.param
            sysnDevicePropertys(json)
            val sendData = json.getJSONObject("msg").toJSONString()
            // One serial number is shared by every member's local and server messages for this
            // command.
            val sn = SnManage.createSn()
                currentDevice?.groupDevices?.let {
                    for (dev in it) {
                        // Only WifiBleDevice and SingleWifiDevice members are handled, and both
                        // branches do the same work. Members of any other type are skipped.
                        if (dev is WifiBleDevice) {
                            // In scene-create mode nothing is sent to the devices; the group's
                            // endpoint in the temporary scene is upserted instead.
                            if(currentDevice.isfromSceneCreate == "SceneCreate"){
                                var a=0
                                if (SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.size>0){
                                    for (j in SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.indices) {
                                        if (currentDevice.deviceId == SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].groupId) {
                                            val gp1 =  SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].payload.toString()
                                            SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].groupId = currentDevice.deviceId
                                            // An existing endpoint gets the whole merged
                                            // groupProperty, while a new one below gets only this
                                            // command's data. Example: after earlier {"1":1} and
                                            // now {"3":50}, the first member adds an endpoint with
                                            // {"3":50} and a second member replaces it with
                                            // {"1":1,"3":50}.
                                            SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].payload = groupProperty.toString()
                                            a=1
                                        }
                                    }
                                    if(a==0){
                                        SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.add(
                                            SceneNewPo.GroupEndpointItem().apply {
                                                groupId = currentDevice.deviceId
                                                payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                            }
                                        )

                                    }
                                }else{
                                    SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.add(
                                        SceneNewPo.GroupEndpointItem().apply {
                                            groupId = currentDevice.deviceId
                                            payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                        }
                                    )

                                }
                            }else if(currentDevice.isfromAutoCreate == "AutoCreate"){
                                var a=0
                                if (AutoUtils.missions_NewPo_linshi?.directions!!.size>0){
                                    for (j in AutoUtils.missions_NewPo_linshi?.directions!!.indices) {
                                        if (currentDevice.deviceId == AutoUtils.missions_NewPo_linshi?.directions!![j].targetId) {
                                            val gp1 =  AutoUtils.missions_NewPo_linshi?.directions!![j].payload.toString()
                                            AutoUtils.missions_NewPo_linshi?.directions!![j].targetId = currentDevice.deviceId
                                            AutoUtils.missions_NewPo_linshi?.directions!![j].payload = groupProperty.toString()
                                            a=1
                                        }
                                    }
                                    if(a==0){
                                        AutoUtils.missions_NewPo_linshi?.directions!!.add(
                                            MissionsPo.DirectionsItem().apply {
                                                targetId = currentDevice.deviceId
                                                payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                                target = 2
                                            }
                                        )

                                    }
                                }else{
                                    AutoUtils.missions_NewPo_linshi?.directions!!.add(
                                        MissionsPo.DirectionsItem().apply {
                                            targetId = currentDevice.deviceId
                                            payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                            target = 2
                                        }
                                    )

                                }
                            }else{
                                // In normal mode the command goes to the member twice: as a
                                // property-set message to its local TCP address and port, and as a
                                // type-3 publish to the server address.
                                dev.apply {
                                    sendDataToWifi(getWifiToDeviceSetDevicePropertyCmd3(
                                        sendData,
                                        sn
                                    ),localhostTcpIpAddress,localhostTcpPort, sn)
                                    sendDataToNet(getToServerPublish(3, sendData, sn),serverTcpIpAddress, serverITcpPort,sn )
                                }
                            }

                        } else if (dev is SingleWifiDevice) {
                            if(currentDevice.isfromSceneCreate == "SceneCreate"){
                                var a=0
                                if (SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.size>0){
                                    for (j in SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.indices) {
                                        if (currentDevice.deviceId == SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].groupId) {
                                            val gp1 =  SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].payload.toString()
                                            SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].groupId = currentDevice.deviceId
                                            SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![j].payload = groupProperty.toString()
                                            a=1
                                        }
                                    }
                                    if(a==0){
                                        SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.add(
                                            SceneNewPo.GroupEndpointItem().apply {
                                                groupId = currentDevice.deviceId
                                                payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                            }
                                        )

                                    }
                                }else{
                                    SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.add(
                                        SceneNewPo.GroupEndpointItem().apply {
                                            groupId = currentDevice.deviceId
                                            payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                        }
                                    )

                                }
                            }else if(currentDevice.isfromAutoCreate == "AutoCreate"){
                                var a=0
                                if (AutoUtils.missions_NewPo_linshi?.directions!!.size>0){
                                    for (j in AutoUtils.missions_NewPo_linshi?.directions!!.indices) {
                                        if (currentDevice.deviceId == AutoUtils.missions_NewPo_linshi?.directions!![j].targetId) {
                                            val gp1 =  AutoUtils.missions_NewPo_linshi?.directions!![j].payload.toString()
                                            AutoUtils.missions_NewPo_linshi?.directions!![j].targetId = currentDevice.deviceId
                                            AutoUtils.missions_NewPo_linshi?.directions!![j].payload = groupProperty.toString()
                                            a=1
                                        }
                                    }
                                    if(a==0){
                                        AutoUtils.missions_NewPo_linshi?.directions!!.add(
                                            MissionsPo.DirectionsItem().apply {
                                                targetId = currentDevice.deviceId
                                                payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                                target = 2
                                            }
                                        )

                                    }
                                }else{
                                    AutoUtils.missions_NewPo_linshi?.directions!!.add(
                                        MissionsPo.DirectionsItem().apply {
                                            targetId = currentDevice.deviceId
                                            payload = json.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                                            target = 2
                                        }
                                    )

                                }

                            }else{
                            dev.apply {
                                sendDataToWifi(getWifiToDeviceSetDevicePropertyCmd3(sendData, sn),localhostTcpIpAddress, localhostTcpPort, sn)
                                sendDataToNet(getToServerPublish(3, sendData, sn), serverTcpIpAddress, serverITcpPort,sn)
                            }}
                        }

                    }
                }

            // The merged state is echoed to the page in every mode. Because it is the merged
            // state, the page receives all attributes seen so far, not only the one just changed.
            val jsonObject = JSONObject()
            val json1 =JSONObject()
            json1["data"] =groupProperty
            jsonObject["msg"] =json1

            sendMessageToTiny(jsonObject)
        }


        /**
         * A null payload sends nothing. The message is built for the given address and port,
         * tagged with sn, and has empty success and failure callbacks, so the outcome is never
         * reported back.
         */
        fun sendDataToWifi(wifiData: String?, ipAddress: String, port: Int, sn: String) {
            wifiData?.let {
                val message = TcpMessageBuilder.WifiMessageBuilder(it).run {
                    tcpAddress(ipAddress)
                    tcpPort(port)
                    sendSuccess { }
                    sendFail { }
                    build(sn)
                }
                // If NetApi has no Wi-Fi TCP sender at this moment, the message is dropped.
                NetApi.wifiTcpSender?.sendMessage(message)
            }

        }

        /**
         * Same as sendDataToWifi, but through NetApi's server-side sender, which may also be
         * absent.
         */
        fun sendDataToNet(netData: String?, ipAddress: String, port: Int, sn: String) {
            netData?.let {
                val message = TcpMessageBuilder.NetMessageBuilder(it).run {
                    tcpAddress(ipAddress)
                    tcpPort(port)
                    sendSuccess { }
                    sendFail { }
                    build(sn)
                }
                NetApi.netTcpSender?.sendMessage(message)
            }

        }

        /**
         * Only logs the connection events; no reference to the service binder is kept.
         */
        protected var audioConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                LogUtils.e("AudioServiceConnection", "音频连接服务成功")
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                LogUtils.e("AudioServiceConnection", "音频连接服务失败")
            }
        }

        /**
         * Makes sure onCreate binds the microphone service at most once per channel instance.
         */
        var isService: Boolean = true

        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        override fun onCreate() {
            super.onCreate()
            if (isService) {
                isService = false
                // With no application context the service is not bound, and isService is already
                // false, so a later onCreate does not retry.
                val context = AppInit.context
                context?.let { c->
                    val intent = Intent(c, MicrophoneService::class.java)
                    c.bindService(intent,audioConnection, Context.BIND_AUTO_CREATE)
                }

            }
            // Pushes the stored group property to the page right away, in the same
            // {"msg":{"data":...}} shape that onGetDeviceState uses.
            currentDevice?.deviceId?.let { deviceId ->
                val deviceProperty =
                    Repository.globalRepository.getGroupDeviceProperty(deviceId)
                deviceProperty?.let { dp ->
                    sendMessageToTiny(
                        JSONObject().also {
                            it["msg"] = JSONObject().also { d ->
                                d["data"] = dp
                            }
                        })
                }
            }

        }

        override fun getCustomTitleNav(): BaseAbsTitleView {
            return GroupTinyNavigationBar(
                AppInit.context, currentDevice, onClickEditListener
            )
        }


        /**
         * Precondition: msg.attr must be a JSON integer array with at least one element, and
         * msg.data must exist. Only attr[0] is used.
         */
        override fun onGroupControlRegularUpdate(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val json = event.param
            val deviceId = json.getString("device_id")
            val type = json.getString("type")
            val msg = json.getJSONObject("msg")
            val attr = JSON.parseArray(msg.getString("attr"), Int::class.java)
            val data = msg.getJSONObject("data")
            // Example: attr "[5,6]" with data {"5":"abc"} gives datas "abc" and jsonString
            // {"5":"abc"}.
            val datas = data.getString(attr[0].toString())
            val jsonObject = JSONObject()
            jsonObject[attr[0].toString()] = datas

            val jsonString = jsonObject.toString()

            var attrId = listOf(attr[0])


            // The echo to the page carries attr as the single first id, not the list. For the
            // example this is {"device_id":...,"type":...,"msg":{"attr":5,"data":{"5":"abc"}}}.
            val sendJson = JSONObject().also {
                it["device_id"] = deviceId
                it["type"] = type
                it["msg"] = JSONObject().also { ms ->
                    ms["attr"] = attr[0]
                    ms["data"] = JSONObject().also { d ->
                        d[attr[0].toString()] = datas
                    }
                }
            }
            sendMessageToTiny(sendJson)

            // After 1500 ms, within the owner's rxLifeScope, groupControlRegularUpdate receives
            // the one-element id list in a Ref, the full attr list, the value and this channel.
            // The four launch callbacks after the block are empty.
            this@WifiGroupMpaas.rxLifeScope.launch({
                delay(1500)
                groupControlRegularUpdate(
                    this@WifiGroupMpaas, jsonString, Ref.ObjectRef<List<Int>>().apply { element = attrId },
                    attr, datas, this@MpaasChannelImpl
                )
            }, { }, { }, { })
        }


        /**
         * The group's stored timer for the first attribute, as {"<attr>":"<timer>"}; 50 zeros when
         * none is stored (the same reading as groupControlTimingQuery).
         */
        private suspend fun queryGroupTimer(device: WifiGroupDevice, attr: List<Int>): JSONObject {
            val timer = Repository.globalRepository.getGroupDeviceInfo(device.deviceId!!).await().timer
            // A null or empty timer string skips parsing and goes to the default. Example: with
            // timer {"5":"0101"}, attr [5] gives {"5":"0101"} and attr [6] gives the default.
            val value = timer?.takeIf { it != "" }?.let { JSONObject.parseObject(it).getString(attr[0].toString()) }
            return JSONObject().fluentPut(attr[0].toString(), if (value.isNullOrEmpty()) "0".repeat(50) else value)
        }

        /**
         * Unlike the regular update, the reply carries attr as the full parsed list, and the timer
         * comes from the repository instead of the event.
         */
        override fun onGroupControlTimingQuery(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val json = event.param
            val deviceId = json.getString("device_id")
            val type = json.getString("type")
            val msg = json.getJSONObject("msg")
            val attr = JSON.parseArray(msg.getString("attr"), Int::class.java)

            this@WifiGroupMpaas.rxLifeScope.launch({
                // Looks up currentDevice, not the device_id from the event. The event's id and
                // type are only echoed back.
                val datas = queryGroupTimer(currentDevice, attr)
                val sendJson = JSONObject().also {
                    it["device_id"] = deviceId
                    it["type"] = type
                    it["msg"] = JSONObject().also { ms ->
                        ms["attr"] = attr
                        ms["data"] = datas
                    }
                }
                this@MpaasChannelImpl.sendMessageToTiny(sendJson)
            }, { }, { }, { })

        }

        /**
         * isSendApplet is set before recording starts, so the first decibel readings are
         * forwarded. Each reading is wrapped as {"msg":{"data":value}}.
         */
        override fun onCollectDecibels(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            MicrophoneManage.startRecordAudio(91)
            MicrophoneManage.listenerDecibelsDevice {
                if (isSendApplet) {
                    sendMessageToTiny(JSONObject().also { j ->
                        j["msg"] = JSONObject().also { d -> d["data"] = it }
                    })
                }
            }

        }

        override fun onStopCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // Clearing the flag first stops pending callbacks from forwarding. The page then gets
            // the fixed message {"msg":{"data":{"94":1}}}.
            this@WifiGroupMpaas.isSendApplet = false
            MicrophoneManage.stopRecordAudio()

            val jsonObject = JSONObject()
            val json1 = JSONObject()
            val json2 = JSONObject()
            json2["94"] = 1
            json1["data"] = json2
            jsonObject["msg"] = json1
            sendMessageToTiny(jsonObject)
        }

        var time: Long = System.currentTimeMillis()

        /**
         * Stopping first ensures only one recording runs before mode 93 starts. Each value from
         * MicrophoneManage.listener is forwarded while isSendApplet is true.
         */
        override fun onStartCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            MicrophoneManage.stopRecordAudio()
            MicrophoneManage.startRecordAudio(93)
            MicrophoneManage.listener {
                if (isSendApplet) {
                    sendMessageToTiny(JSONObject().also { j ->
                        j["msg"] = JSONObject().also { d -> d["data"] = it }
                    })
                }
            }

        }

        /**
         * Does not start recording itself. Each time the decibels listener fires, it sends the
         * same fixed list of zeros and ignores the listener's value.
         */
        override fun onSincronizarAlFrente(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            var list: MutableList<Int> = ArrayList()
            list.addAll(listOf(0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0))
            MicrophoneManage.listenerDecibels {
                if (isSendApplet) {
                    sendMessageToTiny(JSONObject().also { j ->
                        j["msg"] = JSONObject().also { d -> d["data"] = list }
                    })
                }
            }

        }

        /**
         * Stops any recording and unbinds the service connection that onCreate bound.
         */
        override fun onDestory() {
            super.onDestory()
            MicrophoneManage.stopRecordAudio()
            AppInit.context?.unbindService(audioConnection)
        }

        /**
         * Pauses forwarding of microphone data while the page is stopped; recording itself keeps
         * running.
         */
        override fun onStop() {
            super.onStop()
            this@WifiGroupMpaas.isSendApplet = false

        }

        /**
         * Resumes forwarding of microphone data, including for a recording started before onStop.
         */
        override fun onResume() {
            super.onResume()
            this@WifiGroupMpaas.isSendApplet = true

        }
    }
}
