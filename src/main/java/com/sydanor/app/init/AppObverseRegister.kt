/*
 * Registers app-wide listeners that keep DeviceManage, BLE connections and server sessions in step
 * with device events. Observers on device add and remove attach per-device listeners tied to each
 * device's lifecycle. Other listeners handle BLE discovery broadcasts, TCP socket creation,
 * network loss and the app returning to the foreground. Gateway messages arrive either straight
 * from the device or as server "publish" messages. Both paths go through one local dispatcher,
 * which reads the cmd code and calls one of the three private updateGatewayDeviceListBy* helpers
 * to add, remove or mark offline ZigBee sub-devices. Call-state variables captured by the closures
 * are kept separately for each gateway that is added.
 */
package com.sydanor.app.init

import android.annotation.SuppressLint
import android.content.Intent
import androidx.lifecycle.rxLifeScope
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.check.TcpHeartChecker
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.addDeviceMacAddress
import com.sydanor.app.lib.repository.existSyncBleDeviceOffline
import com.sydanor.app.lib.utils.ParamsUtils
import com.sydanor.app.lib.utils.addZigBeeSubDeviceInMemory
import com.sydanor.app.lib.utils.clearAllAppLayerVar
import com.sydanor.app.lib.utils.connectWifiBle
import com.sydanor.app.lib.utils.isSupportSingleBle
import com.sydanor.app.lib.utils.isZigBeeOfflineSubDevice
import com.sydanor.app.lib.utils.newZigBeeSubDevice
import com.sydanor.app.lib.utils.skipAudioVideo
import com.sydanor.app.lib.utils.skipAvTip
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.deviceId
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.utils.IpUtils
import com.sydanor.net.utils.sendSubscribeServer

object AppObverseRegister {

    /**
     * Each listener is added once per call to register. Calling it again would attach a second
     * copy of every observer, so every event would be handled twice.
     */
    @SuppressLint("CheckResult")
    fun register() {
        // Non-Device arguments are ignored. For a gateway, each sub-device returned by
        // getGateWaySubDevices is also passed to rmDevice after the gateway's app-layer variables
        // are cleared.
        DeviceManage.observerRm { _, arg ->
            if (arg !is Device) {
                return@observerRm
            }
            arg.clearAllAppLayerVar()
            if (arg is WifiBleDevice) {
                val subDevs = DeviceManage.getGateWaySubDevices(arg)
                subDevs.forEach {
                    DeviceManage.rmDevice(it)
                }
            }
        }

        DeviceManage.observerAdd { _, arg ->
            if (arg !is Device) {
                return@observerAdd
            }
            val device = arg
            val deviceId = device.deviceId
            // Devices without a deviceId get no listeners, because every NetApi listener below is
            // keyed by that id.
            if (deviceId === null) {
                return@observerAdd
            }
            val isBleDevice = device is SingleBleDevice
            // Only a pure BLE SingleBleDevice that is not yet connected gets this step. A
            // BleDevice is created from the library factory for its MAC, tagged with the deviceId,
            // and then a connection is started.
            if (isBleDevice && device.deviceNetType === DeviceNetType.BLE && !BleHelper.isConnect(device.macAddress)) {
                val bleDevice = Ble.options().factory.create(device.macAddress, "TT")
                bleDevice.deviceId = device.deviceId
                BleHelper.connect(device.macAddress)
            }
            if (isBleDevice) {
                // The listener lives as long as the device's lifecycle. A result with messageId 1
                // and res 3 removes the device locally and then awaits the server unbind inside
                // mainVM's rxLifeScope. Any other messageId or res, or a null res, is ignored. The
                // !! on deviceId and deviceKey throws if either is null; tryCatch wraps the launch
                // call.
                NetApi.addBleCmdResultListener(
                    (arg as SingleBleDevice).lifecycle,
                    deviceId
                ) { messageId, cmdResult, bleDevice ->
                    if (messageId == 1) {
                        cmdResult.res?.let {
                            if (it == 3) {
                                tryCatch {
                                    SydaNorApplication.mainVM.rxLifeScope.launch {
                                        DeviceManage.rmDevice(bleDevice)
                                        Repository.globalRepository.toUnbindDevice(
                                            bleDevice.deviceId!!,
                                            bleDevice.deviceKey!!
                                        ).await()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Gateway listeners are attached only when the device is a WifiBleDevice whose net
            // type is WIFI_BLE.
            if (arg is WifiBleDevice && device.deviceNetType === DeviceNetType.WIFI_BLE) {
                //监听zig节点添加移除
                fun updateZigSubDevices(
                    gatewayDevice: Device,
                    json: JSONObject,
                    isInternet: Boolean = false
                ) {
                    val cmd = json.getInteger("cmd")
                    val sn = json.getString("sn")
                    // A message whose sn SnManage does not accept is dropped before its cmd is
                    // read. A missing cmd, or any code other than 20, 21, 24 or 25, also does
                    // nothing.
                    if (!SnManage.isEffect(sn)) {
                        return
                    }
                    cmd?.let {
                        // Codes 20, 24 and 25 refresh the user device list with isRefreshRoomList =
                        // false before applying the change. Code 21 applies the full update
                        // directly, without a refresh.
                        when (it) {
                            20 -> {
                                SydaNorApplication.mainVM.updateUserDeviceList(isRefreshRoomList = false) {
                                    updateGatewayDeviceListByFull(
                                        gatewayDevice,
                                        json
                                    )
                                }
                            }
                            24 -> {
                                SydaNorApplication.mainVM.updateUserDeviceList(isRefreshRoomList = false) {
                                    updateGatewayDeviceListByAdd(
                                        gatewayDevice,
                                        json
                                    )
                                }
                            }
                            25 -> {
                                SydaNorApplication.mainVM.updateUserDeviceList(isRefreshRoomList = false) {
                                    updateGatewayDeviceListByLess(
                                        gatewayDevice,
                                        json
                                    )
                                }
                            }
                            21 -> {
                                updateGatewayDeviceListByFull(
                                    gatewayDevice,
                                    json
                                )
                            }
                        }
                    }
                }
                // Messages the gateway sends directly to the client are already JSONObjects and
                // are dispatched as they arrive.
                NetApi.addWifiDeviceSendMessageToClientListener(
                    (arg as WifiBleDevice).lifecycle,
                    deviceId
                )
                { json, gateWayDevice ->
                    updateZigSubDevices(gateWayDevice, json)
                }
                // Server pushes only matter when cmd is "publish". Their "message" string is
                // parsed into JSON before dispatch; a null message is skipped.
                NetApi.addServerSendMessageToClientListener(
                    (arg as WifiBleDevice).lifecycle,
                    deviceId
                ) { map, gateWayDevice ->
                    val cmd = map["cmd"]
                    if (cmd == "publish") {
                        val messageStr = map["message"]
                        if (messageStr !== null) {
                            val json = JSONObject.parseObject(messageStr)
                            updateZigSubDevices(gateWayDevice, json, true)
                        }
                    }
                }

                //监听网关对讲
                var isCallAnswer = false
                // This handles call messages: key "101" holds the command, "110" the session id
                // and "115" the call state, and only command 1 with a session id is handled.
                // Example: the first message has callState 1 and the flag is false, so an attr [0]
                // publish is sent, the session id is stored and the flag becomes true. The next
                // command-1 message sees the flag, shows the tip and sets the flag back to false.
                NetApi.addServerSendMessageToClientListener(
                    (arg as WifiBleDevice).lifecycle,
                    deviceId
                ) { map, gateWayDevice ->
                    val cmd = map["cmd"]
                    if (cmd == "publish") {
                        val messageStr = map["message"]
                        // Each level of msg and data is checked for null before data is read. A
                        // message without these objects is ignored.
                        if (messageStr !== null
                            && JSONObject.parseObject(messageStr).getJSONObject("msg") != null
                            && JSONObject.parseObject(messageStr).getJSONObject("msg") != null
                            && JSONObject.parseObject(messageStr).getJSONObject("msg")
                                .getJSONObject("data") != null
                        ) {
                            val data =
                                JSONObject.parseObject(messageStr).getJSONObject("msg")
                                    .getJSONObject("data")
                            if (data != null) {
                                //监听视频通话来电
                                val cmd: Int? = data.getInteger("101")
                                val sessionID: String? = data.getString("110")
                                val callState: Int? = data.getInteger("115")
                                if (cmd == 1) {
                                    if (sessionID != null) {
                                        if (gateWayDevice is WifiBleDevice) {
                                            ParamsUtils.avTipDeviceCallAPP = "DeviceCallAPP"
                                            // In TinyCallApp mode, the audio/video screen is
                                            // opened only when this session id matches the one
                                            // stored when the attr publish was sent earlier.
                                            if (ParamsUtils.AVMpaasCall == "TinyCallApp" && ParamsUtils.avTipDeviceCallsessionId == sessionID) {
                                                if (gateWayDevice is WifiBleDevice) {

                                                    Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    gateWayDevice.skipAudioVideo(sessionID)
                                                }
                                            }
                                            if (isCallAnswer) {
                                                gateWayDevice.skipAvTip(sessionID, gateWayDevice)
                                                isCallAnswer = false
                                            } else {
                                                if (callState != null) {
                                                    if (callState > 0) {
                                                        // The publish is addressed to the gateway's own TCP
                                                        // address and port. The !! on ip throws if the
                                                        // gateway has no IP. Nothing is sent when
                                                        // netTcpSender is null.
                                                        val message =
                                                            TcpMessageBuilder.NetMessageBuilder(
                                                                gateWayDevice.getToServerPublish(
                                                                    2,
                                                                    "{\"attr\":[0]}"
                                                                )

                                                            ).tcpAddress(gateWayDevice.ip!!)
                                                                .tcpPort(gateWayDevice.port)
                                                                .build()
                                                        NetApi.netTcpSender?.sendMessage(
                                                            message
                                                        )
                                                        isCallAnswer = true
                                                        ParamsUtils.avTipDeviceCallsessionId =
                                                            sessionID

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //監聽網關來電
                var lastOperationTime: Long = 0
                // Command 0 with a session id opens the audio/video screen, but only in
                // TinyCallApp mode, at least 1500 ms after the previous command-0 message, and
                // while tinyCallAPP is not "Calling". lastOperationTime is updated even when the
                // screen is not opened. Example: messages at 0, 1000 and 2000 ms after the first
                // open only the first, since each gap is just 1000 ms.
                NetApi.addServerSendMessageToClientListener(
                    (arg as WifiBleDevice).lifecycle,
                    deviceId
                ) { map, gateWayDevice ->
                    val cmd = map["cmd"]
                    if (cmd == "publish") {
                        val messageStr = map["message"]
                        if (messageStr !== null
                            && JSONObject.parseObject(messageStr).getJSONObject("msg") != null
                            && JSONObject.parseObject(messageStr).getJSONObject("msg") != null
                            && JSONObject.parseObject(messageStr).getJSONObject("msg")
                                .getJSONObject("data") != null
                        ) {
                            val data =
                                JSONObject.parseObject(messageStr).getJSONObject("msg")
                                    .getJSONObject("data")
                            if (data != null) {
                                //監聽視頻通話來電
                                val cmd: Int? = data.getInteger("101")
                                val sessionID: String? = data.getString("110")
                                if (cmd == 0) {
                                    if (sessionID != null) {
                                        if (gateWayDevice is WifiBleDevice) {
                                            if (ParamsUtils.AVMpaasCall == "TinyCallApp") {
                                                val currentTimeMillis = System.currentTimeMillis()
                                                if ((currentTimeMillis - lastOperationTime >= 1500)) {
                                                    if (ParamsUtils.tinyCallAPP != "Calling") {
                                                        if (gateWayDevice is WifiBleDevice) {
                                                            Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                            gateWayDevice.skipAudioVideo(sessionID)
                                                        }
                                                    }
                                                }
                                                lastOperationTime =
                                                    currentTimeMillis
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // When a broadcast comes from a device already in DeviceManage, the MAC Android reports is
        // stored in the repository under its id. Unknown devices are ignored.
        NetApi.addDiscovertyBleDeviceListener {
            //记录mac地址
            DeviceManage.findDeviceById(it.deviceId)?.let { _ ->
                Repository.globalRepository.addDeviceMacAddress(
                    it.deviceId!!,
                    it.deviceMacByAndroid
                )
            }

        }
        // For sockets to public IPs only, an auth message carrying the app token is sent first.
        // Then every TcpNetAction device whose server IP and port match the socket resubscribes.
        // Exceptions while iterating are printed, and the auth has already been sent by then.
        NetApi.addSocketCreateListener { ip, iTcpPort, _ ->
            if (IpUtils.isPublicIp(ip)) {
                NetApi.netTcpSender?.sendMessage(
                    TcpMessageBuilder.NetMessageBuilder(
                        "cmd=auth&token=${AppParams.token}"
                    )
                        .tcpAddress(ip)
                        .tcpPort(iTcpPort)
                        .build()
                )
                try {
                    DeviceManage.forEachNetDevice { netDevice ->
                        if (netDevice is TcpNetAction) {
                            val tcpNetAction = netDevice
                            if (tcpNetAction.serverTcpIpAddress == ip && tcpNetAction.serverITcpPort == iTcpPort) {
                                netDevice.sendSubscribeServer()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // A broadcast from a known WIFI_BLE gateway triggers a BLE connection only when the
        // gateway reports that it needs the BLE option.
        NetApi.addDiscovertyBleDeviceListener {
            val device = DeviceManage.findDeviceById(DeviceNetType.WIFI_BLE, it.deviceId)
            if (device !== null && device is WifiBleDevice && device.isNeedUseBleOption()) {
                BleHelper.connectWifiBle(device.macAddress)
            }
        }
        //蓝牙信号收发
        DeviceManage.observerAdd { _, arg ->
            if (arg is WifiBleDevice) {
                // This observer applies to any WifiBleDevice, whatever its net type, and adds one
                // more publish listener per device. Unparsable or null messages end the handler.
                val deviceId = arg.deviceId
                if (deviceId !== null) {
                    NetApi.addServerSendMessageToClientListener(arg.lifecycle, deviceId)
                    { map, gateWayDevice ->
                        val cmd = map["cmd"]
                        if (cmd == "publish") {
                            val messageStr = map["message"]
                            val json = JSON.parseObject(messageStr)
                            if (json == null) {
                                return@addServerSendMessageToClientListener
                            }
                            if (json.containsKey("cmd")) {
                                val messageCmd = json.getInteger("cmd")
                                if (messageCmd != null) {
                                    // Code 7 drops the gateway's cached LAN entry in the UDP
                                    // server and switches it to a BLE connection.
                                    if (messageCmd == 7) {
                                        NetApi.wifiUdpServer?.removeDeviceLanCache(gateWayDevice.deviceId)
                                        BleHelper.connectWifiBle(gateWayDevice.macAddress)
                                    }

                                    // For every code except 4, a publish on a topic containing
                                    // "device_" shows the server is reaching a gateway that
                                    // supports single BLE. The handler then ends any BLE link to
                                    // it, whether that link is connected or still connecting.
                                    if (messageCmd != 4) {
                                        val topic = map["topic"]
                                        if (topic !== null && topic.contains("device_") && gateWayDevice.isSupportSingleBle()
                                        ) {
                                            if (BleHelper.isConnect(gateWayDevice.macAddress)) {
                                                BleHelper.disconnect(gateWayDevice.macAddress)
                                            } else {
                                                val bleDevice =
                                                    BleHelper.getBleDevice(gateWayDevice.macAddress)
                                                if (bleDevice != null && bleDevice.isConnecting) {
                                                    BleHelper.disconnect(gateWayDevice.macAddress)
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        //网络不可用时改用蓝牙连接
        NetStatusManager.addObserverEnable { _, arg ->
            val isEnable = arg as Boolean
            if (!isEnable) {
                // The 5000 ms delay and the recheck of isEnableToInternet mean that a short drop
                // which recovers within that time does not start BLE connections to every WIFI_BLE
                // device.
                BgHandler.handler.postDelayed({
                    if (!NetStatusManager.isEnableToInternet) {
                        DeviceManage.forEachDevice(
                            DeviceNetType.WIFI_BLE
                        ) {
                            BleHelper.connectWifiBle(it.macAddress)
                        }
                    }
                }, 5000)
            }
        }
        //零散的广播处理
        NetApi.addDiscovertyBleDeviceListener {
            // Bound, pure BLE devices that are broadcasting are reconnected unless they are
            // already connected, still connecting or in the middle of an OTA.
            val device = DeviceManage.findDeviceById(it.deviceId)
            if (device !== null
                && device.deviceNetType === DeviceNetType.BLE && device is SingleBleDevice
                && it.isBind
            ) {
                val bleDevice = device.bleDevice
                if (bleDevice !== null && !bleDevice.isConnected && !bleDevice.isConnecting && !device.isOtaing) {
                    BleHelper.connect(bleDevice.bleAddress)
                }
            }
        }
        NetApi.addDiscovertyBleDeviceListener {
            // Broadcasts from unbound devices end this handler at once.
            if (!it.isBind) {
                return@addDiscovertyBleDeviceListener
            }
            val exist = Repository.globalRepository.existSyncBleDeviceOffline(it.deviceId)
            if (exist) {
                val device = it.bleDevice.get() as BleDevice
            }
        }

        // When the listener receives true, which this code treats as the app coming to the
        // foreground, a TCP heartbeat is sent at once.
        AppFrontStatusManager.addListener {
            if (it) {
                TcpHeartChecker.sendTcpHeart()
            }
        }

    }

    //网关子节点减少：移除离线子设备，其余标记为离线
    private fun updateGatewayDeviceListByLess(
        gatewayDevice: Device,
        json: JSONObject
    ) {
        tryCatch {
            // Here subdev holds id strings, unlike the add and full updates, which hold objects
            // with an "id". Example: for ids a and b, where a is an offline ZigBee placeholder and
            // b is a known online device, a is removed and b gets netOnline and
            // checkLocalhostOnline set to 0. Ids not found in DeviceManage are ignored, and
            // tryCatch covers a missing msg or subdev or an element of another type.
            val subDevs = json.getJSONObject("msg").getJSONArray("subdev").map {
                it as String
            }
            val internetSubDevs = subDevs.filter {
                val device = DeviceManage.findDeviceById(it)
                device != null && !device.isZigBeeOfflineSubDevice()
            }
            subDevs.forEach { subId ->
                DeviceManage.findDeviceById(subId)?.let {
                    if (it.isZigBeeOfflineSubDevice()) {
                        DeviceManage.rmDevice(it)
                    }
                }
            }
            internetSubDevs.forEach { subId ->
                DeviceManage.findDeviceById(subId)?.let {
                    if (it is WifiBleDevice) {
                        it.netOnline = 0
                        it.checkLocalhostOnline = 0
                    }
                }
            }
        }
    }


    //网关子节点增加：创建尚未存在的子设备
    private fun updateGatewayDeviceListByAdd(
        gatewayDevice: Device,
        json: JSONObject
    ) {
        tryCatch {
            val subDevs = json.getJSONObject("msg").getJSONArray("subdev").map {
                it as JSONObject
            }
            // Ids already in DeviceManage are left unchanged, whether online or offline.
            // newZigBeeSubDevice can return null, and such an entry is not added to memory.
            val notFoundSub = subDevs.filter {
                DeviceManage.findDeviceById(it.getString("id")) === null
            }
            notFoundSub.forEach {
                DeviceManage.newZigBeeSubDevice(it)?.let { it1 ->
                    DeviceManage.addZigBeeSubDeviceInMemory(it1)
                }
            }
        }
    }

    //网关子节点全量更新
    private fun updateGatewayDeviceListByFull(
        gatewayDevice: Device,
        json: JSONObject
    ) {
        tryCatch {
            // The sub-devices are split into known online ones (found) and unknown or offline
            // placeholders (notFoundSub). The gateway's own children are partitioned by the same
            // test before anything changes, so devices created here are never marked offline in
            // the same pass.
            val subDevs = json.getJSONObject("msg").getJSONArray("subdev").map {
                it as JSONObject
            }
            val found = subDevs.filter {
                val device = DeviceManage.findDeviceById(it.getString("id"))
                device !== null && !device.isZigBeeOfflineSubDevice()
            }
            val notFoundSub = subDevs.filter {
                val device = DeviceManage.findDeviceById(it.getString("id"))
                device === null || device.isZigBeeOfflineSubDevice()
            }
            val getWayOfflineSub = DeviceManage.getGateWaySubDevices(gatewayDevice).filter {
                it.isZigBeeOfflineSubDevice()
            }
            val getWayOnlineSub = DeviceManage.getGateWaySubDevices(gatewayDevice).filter {
                !it.isZigBeeOfflineSubDevice()
            }
            // Example: the gateway has A (online), B and C (offline placeholders), and the list
            // names A, B and D (unknown). C is removed, new sub-devices are built for B and D, and
            // A stays as it is. If A were left out of the list, A would get netOnline and
            // checkLocalhostOnline set to 0 instead.
            getWayOfflineSub.forEach {
                if (notFoundSub.none { it1 -> it1.getString("id") == it.deviceId }) {
                    DeviceManage.rmDevice(it)
                }
            }
            notFoundSub.forEach {
                DeviceManage.newZigBeeSubDevice(it)?.let { it1 ->
                    DeviceManage.addZigBeeSubDeviceInMemory(it1)
                }
            }
            getWayOnlineSub.forEach {
                if (notFoundSub.none { it1 -> it1.getString("id") == it.deviceId } && !found.any { it2 -> it2.getString("id") == it.deviceId }) {
                    if (it is WifiBleDevice) {
                        it.netOnline = 0
                        it.checkLocalhostOnline = 0
                    }
                }
            }
        }
    }

}
