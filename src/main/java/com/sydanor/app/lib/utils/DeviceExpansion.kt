/*
 * Extension functions that attach app-level state and behaviour to the devices held by
 * DeviceManage. Per-device flags for sharing and for ZigBee offline sub-devices, along with the
 * last built mini-program wrapper, live in file-level maps keyed by deviceId. A device without an
 * id therefore never gets entries, and reads fall back to false or null. Device model data, looked
 * up through produceId, drives the capability checks, icons and URLs. Other helpers build ZigBee
 * sub-devices and group devices, send TCP or BLE messages through the senders held by NetApi, and
 * start the audio and video screens with either the LAN address or the remote address and ports.
 */
package com.sydanor.app.lib.utils

import android.content.Intent
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.nebula.view.H5TitleView
import com.sydanor.app.AppParams
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.device.group.ZigbeeGroupDevice
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.mpaas.BleMpaas
import com.sydanor.app.lib.mpaas.BleThirdMpaas
import com.sydanor.app.lib.mpaas.G24Mpaas
import com.sydanor.app.lib.mpaas.WifiBleMpaas
import com.sydanor.app.lib.mpaas.WifiMpaas
import com.sydanor.app.lib.mpaas.ZigBeeMpaas
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.group.BleGroupMpaas
import com.sydanor.app.lib.mpaas.group.WifiGroupMpaas
import com.sydanor.app.lib.mpaas.group.ZigbeeGroupMpaas
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.cache.BleDeviceOfflinePo
import com.sydanor.app.lib.repository.getLocalDevices
import com.sydanor.app.ui.page.av.AudioActivity
import com.sydanor.app.ui.page.av.AudioVideoActivity
import com.sydanor.app.ui.page.av.AvTipActivity
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.G24Device
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.device.impl.ZigBeeDevice
import com.sydanor.net.device.impl.third.BleThirdDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.utils.sendSubscribeServer
import com.sydanor.net.lan.ble.message.abs.BaseBleMessage
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.NetTcpMessage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.lan.tcp.message.WifiTcpMessage

var isCallAnswer = false

/**
 * Holds the wrapper last built by getMpaas for each deviceId. Each getMpaas call replaces the
 * entry, and clearAllAppLayerVar sets it to null.
 */
private val bleDeviceMpaass by lazy {
    mutableMapOf<String, Mpaas?>()
}
/**
 * Share flag per deviceId, written by setShareDevice. A missing entry reads as false in
 * isShareDevice.
 */
private val shareDeviceSign by lazy {
    mutableMapOf<String, Boolean>()
}


private val deviceTypes by lazy {
    mutableMapOf<String, DeviceType>()
}

/**
 * Marks ZigBee sub-devices that were created in memory from gateway data. It is read by
 * isZigBeeOfflineSubDevice, where a missing entry means false.
 */
private val deviceIsPersistence by lazy {
    mutableMapOf<String, Boolean>()
}


/**
 * Resets this device's wrapper, share flag and offline flag. Nothing happens when deviceId is
 * null.
 */
fun Device.clearAllAppLayerVar() {
    deviceId?.let {
        bleDeviceMpaass[it] = null
        shareDeviceSign[it] = false
        deviceIsPersistence[it] = false
    }
}

/**
 * Builds a new wrapper on every call, chosen from the net type and the class-based DeviceType,
 * stores it under the id and returns the stored value. Example: a BLE device that is a
 * BleThirdDevice gets BleThirdMpaas, while a WIFI device that is neither COMMON nor ZIGBEE_GROUP
 * is cast to WifiGroupDevice. A null id skips the build and returns null from the lookup, and an
 * empty id returns null straight away.
 */
fun Device.getMpaas(): Mpaas? {
    if (deviceId != null) {
        if (deviceId == "") return null
        // Writes to the map are serialized by locking on the map itself.
        synchronized(bleDeviceMpaass) {
            bleDeviceMpaass[deviceId ?: return null] = when(deviceNetType) {
                DeviceNetType.WIFI -> {
                    if(getDeviceType() == DeviceType.COMMON) {
                        WifiMpaas(this as SingleWifiDevice)
                    }else if(getDeviceType() == DeviceType.ZIGBEE_GROUP) {
                        ZigbeeGroupMpaas(this as ZigbeeGroupDevice)
                    }else{
                        WifiGroupMpaas(this as WifiGroupDevice)
                    }
                }
                DeviceNetType.WIFI_BLE -> {
                    if(getDeviceType() == DeviceType.COMMON) {
                        WifiBleMpaas(this as WifiBleDevice)
                    }else if(getDeviceType() == DeviceType.ZIGBEE) {
                        ZigBeeMpaas(this as ZigBeeDevice)
                    }else {
                        WifiGroupMpaas(this as WifiGroupDevice)
                    }
                }
                DeviceNetType.BLE -> {
                    if(getDeviceType() == DeviceType.COMMON) {
                        BleMpaas(this as SingleBleDevice)
                    }else if(getDeviceType() == DeviceType.BLE_THIRD){
                        BleThirdMpaas(this as BleThirdDevice)
                    }else{
                        BleGroupMpaas(this as BleGroupDevice)
                    }
                }
                // G24 uses one wrapper type whatever its DeviceType.
                DeviceNetType.G24 -> G24Mpaas(this as G24Device)
                else -> null
            }
        }
    }

    return bleDeviceMpaass[deviceId]
}

/**
 * Property form of getMpaas; Java callers see it as mpaasOf. Each read builds the wrapper again.
 */
val Device.mpaas: Mpaas?
    @JvmName("mpaasOf") get() = getMpaas()

/**
 * Nothing opens when no wrapper can be built. A missing model passes a null scene URL.
 */
fun Device.openSceneMpass(customTitleView: H5TitleView, enableOpenCallback: () -> Unit = {}) {
    getMpaas()?.open(
        customTitleView = customTitleView,
        mpaasUrl = getSceneMpaasUrl(),
        enableOpenCallback = enableOpenCallback
    )
}

/**
 * Linear scan of the list returned by getLocalDevices, matching on deviceId.
 */
fun Device.isLocalDevice(): Boolean {
    val localDevices = Repository.globalRepository.getLocalDevices()
    for (po in localDevices) {
        if (po.deviceId == deviceId) {
            return true
        }
    }
    return false
}

fun Device.setZigBeeOfflineSubDevice(value: Boolean) {
    deviceId?.let { deviceIsPersistence[it] = value }
}
/**
 * Reading with a null id looks up a null key, which is never stored, so the result is false.
 */
fun Device.isZigBeeOfflineSubDevice() = deviceIsPersistence[deviceId] ?: false


fun Device.setShareDevice(value: Boolean) {
    deviceId?.let{ shareDeviceSign[it] = value }
}
fun Device.isShareDevice() = shareDeviceSign[deviceId] ?: false

/**
 * 设备来源: 用户绑定(非分享、非本地缓存) / 他人分享; a group is neither, it comes from the group lists
 */
val Device.fromBind: Boolean get() = this !is GroupDevice && !isShareDevice() && !isLocalDevice()
val Device.fromShare: Boolean get() = this !is GroupDevice && isShareDevice()

/**
 * 设备已从服务器列表中删除: 移出设备管理
 */
fun Device.onDelete() = DeviceManage.rmDevice(this)

/**
 * 重新获取设备状态
 */
fun Device.updateDeviceStatus() = refresh()

/**
 * 向中控订阅设备(isRetry: 2.5秒后未订阅成功则重发一次); level 目前不区分
 */
fun Device.subscribeServerLevel(isRetry: Boolean, level: Boolean) = sendSubscribeServer(isRetry)

/**
 * 按 roomId 更新房间名
 */
fun Device.updateRoomInfo(rooms: List<RoomPo>) {
    // The first room with a matching roomId wins. With no match, the current roomName is kept.
    rooms.firstOrNull { it.roomId == roomId }?.let { roomName = it.name }
}


/**
 * Null when produceId is null or no model is registered for it.
 */
fun Device.getSceneMpaasUrl(): String? {
    return DeviceModelManage.getDeviceModelByPid(produceId ?: return null)?.sceneMpaasUrl
}

/**
 * A device counts as SydaNor only when its model's deviceProtocol is "1". A missing pid or model
 * gives false.
 */
fun Device.isSydaNor(): Boolean {
    return getDeviceMode()?.deviceProtocol == "1"
}

fun Device.attachDeviceManage() {
    DeviceManage.addDevice(this)
}

fun Device.unAttachDeviceManage() {
    DeviceManage.rmDevice(this)
}

/**
 * The flag is set before adding, so the device already reads as shared once DeviceManage holds it.
 */
fun DeviceManage.addShareDevice(device: Device) {
    device.setShareDevice(true)
    this.addDevice(device)
}

fun DeviceManage.addGroupDevice(device: Device) {
    this.addDevice(device)
}

fun DeviceManage.addShareGroupDevice(device: Device) {
    device.setShareDevice(true)
    addDevice(device)
}

/**
 * Returns a new list, so changes to it leave DeviceManage's contents as they are.
 */
fun DeviceManage.getAllShareDevice(): MutableList<Device> {
    return getAllDevice().filter { it.isShareDevice() }.toMutableList()
}

/**
 * Builds an in-memory ZigBee sub-device from a JSON entry that must have pid, id and online. The
 * gateway id is the part of id before the first underscore, so id "abc_1F2E" looks up gateway
 * "abc". The sub-device copies the gateway's IP and its server and local TCP endpoints. Null is
 * returned when a field is missing, when the gateway is not in DeviceManage, or when the gateway
 * is not a WifiBleDevice.
 */
fun DeviceManage.newZigBeeSubDevice(json: JSONObject): ZigBeeDevice?{
    val pid = json.getString("pid")
    val did = json.getString("id")
    val online = json.getInteger("online")
    if(pid != null && did != null && online != null){
        val zigbeeDevice = ZigBeeDevice()
        DeviceModelManage.getDeviceModelByPid(pid)?.let {
            // Only the URL of the first mpass entry is used. A null or empty list leaves mpassUrl
            // unset.
            if(it.mpass != null && it.mpass.size > 0){zigbeeDevice.mpassUrl = it.mpass[0].mpassUrl}
        }
        zigbeeDevice.deviceId = did
        zigbeeDevice.deviceProductId = pid
        zigbeeDevice.checkLocalhostOnline = online
        // An id without an underscore is used whole as the gateway id.
        val gatewayDevice = DeviceManage.findDeviceById(did.split("_")[0]) ?: return null
        if(gatewayDevice is WifiBleDevice) {
            zigbeeDevice.ip = gatewayDevice.ip
            // The same "04" value that newGroupDevice turns into a ZigbeeGroupDevice.
            zigbeeDevice.network = "04"
            zigbeeDevice.serverTcpIpAddress = gatewayDevice.serverTcpIpAddress
            zigbeeDevice.serverITcpPort = gatewayDevice.serverITcpPort

            zigbeeDevice.localhostTcpIpAddress = gatewayDevice.localhostTcpIpAddress
            zigbeeDevice.localhostTcpPort = gatewayDevice.localhostTcpPort

            // The name is the model name, or a fixed prefix when the model is unknown, followed by
            // the last four characters of the id. Example: an id ending "1F2E" gives the model
            // name plus "1F2E".
            zigbeeDevice.deviceName = (DeviceModelManage.getDeviceModelByPid(pid)?.deviceModelName ?: "Unknow Produce ") + did.substring(did.length - 4)
        }else {
            return null
        }

        // Flagged once it has its id and before it is added anywhere, so isZigBeeOfflineSubDevice
        // is already true when it is first looked up.
        zigbeeDevice.setZigBeeOfflineSubDevice(true)
        return zigbeeDevice
    }
    return null
}

/**
 * Adds the device only when DeviceManage has no device with its id, so an existing entry keeps its
 * own state. A null id returns without adding anything.
 */
fun DeviceManage.addZigBeeSubDeviceInMemory(device : Device){
    val existing = DeviceManage.findDeviceById(device.deviceId ?: return)
    existing ?: kotlin.run {  // 若 该 子设备 未被 添加 则 手动添加至内存中 但是 不存盘
        device.setZigBeeOfflineSubDevice(true)
        DeviceManage.addDevice(device)
    }
}

/**
 * Checks membership by net type and id together. A device with a null id never counts as attached.
 */
fun Device.isAttachDeviceManage(): Boolean {
    val did = deviceId ?: return false
    val device = DeviceManage.findDeviceById(deviceNetType, did)
    return device != null
}

/**
 * pid only guards against null. The gateway test itself uses the device's own model through
 * isNetGateway.
 */
fun Device.isGateWay(pid: String?): Boolean{
    if(pid == null) return false
    return isNetGateway()
}

/**
 * Only a gateway that is also a WifiBleDevice sends command 21 with an empty JSON body. The
 * command goes both to the local WiFi link and to the server, and both copies reuse one sn.
 */
fun Device.sendGetSubDeviceMessage() {
    if(this.isNetGateway() && this is WifiBleDevice){
        val sn = SnManage.createSn()
        this.sendMessageToWifi(getWifiCmdOrder(21, "{}"),sn)
        this.sendMessageToServer(getToServerPublish(21, "{}",sn),sn)
    }
}


fun WifiBleDevice.sendMessage(message: NetTcpMessage) {
    NetApi.netTcpSender?.sendMessage(message)
}
fun WifiBleDevice.sendMessage(message: WifiTcpMessage) {
    NetApi.wifiTcpSender?.sendMessage(message)
}
/**
 * Sends the same payload twice with one sn: once to serverTcpIpAddress:serverITcpPort and once to
 * localhostTcpIpAddress:localhostTcpPort. Each copy is skipped without error when its sender in
 * NetApi is null. The default sn is the current time in milliseconds, taken at each call.
 */
fun WifiBleDevice.sendMessage(data:String,sn :String = System.currentTimeMillis().toString()){
    val netMessage = TcpMessageBuilder.NetMessageBuilder(data)
        .tcpAddress(this.serverTcpIpAddress)
        .tcpPort(this.serverITcpPort)
        .build(sn)
    NetApi.netTcpSender?.sendMessage(netMessage)

    val wifiMessage = TcpMessageBuilder.WifiMessageBuilder(data)
        .tcpAddress(this.localhostTcpIpAddress)
        .tcpPort(this.localhostTcpPort)
        .build(sn)
    NetApi.wifiTcpSender?.sendMessage(wifiMessage)
}

fun SingleWifiDevice.sendMessage(message: NetTcpMessage) {
    NetApi.netTcpSender?.sendMessage(message)
}
fun SingleWifiDevice.sendMessage(message: WifiTcpMessage) {
    NetApi.wifiTcpSender?.sendMessage(message)
}
/**
 * Same dual send as the WifiBleDevice version, using this device's server and local endpoints.
 */
fun SingleWifiDevice.sendMessage(data:String,sn :String = System.currentTimeMillis().toString()){
    val netMessage = TcpMessageBuilder.NetMessageBuilder(data)
        .tcpAddress(this.serverTcpIpAddress)
        .tcpPort(this.serverITcpPort)
        .build(sn)
    NetApi.netTcpSender?.sendMessage(netMessage)

    val wifiMessage = TcpMessageBuilder.WifiMessageBuilder(data)
        .tcpAddress(this.localhostTcpIpAddress)
        .tcpPort(this.localhostTcpPort)
        .build(sn)
    NetApi.wifiTcpSender?.sendMessage(wifiMessage)
}


/**
 * The message is dropped without error when NetApi.bleSender is null.
 */
fun SingleBleDevice.sendMessage(message: BaseBleMessage){
    NetApi.bleSender?.sendMessage(message)
}

/**
 * Covers all four net types with no else branch. WIFI_BLE shares the WiFi icon.
 */
fun DeviceNetType.getDeviceNetIcon(): Int {
    return when (this) {
        DeviceNetType.WIFI -> R.mipmap.app_dev_type_wifi
        DeviceNetType.BLE -> R.mipmap.app_dev_type_bt
        DeviceNetType.WIFI_BLE -> R.mipmap.app_dev_type_wifi
        DeviceNetType.G24 -> R.mipmap.app_dev_type_24g
    }
}


/**
 * ZigBee devices and ZigBee groups get the ZigBee icon before the net type is considered. A
 * WifiBleDevice whose currentMode is BLE shows the Bluetooth icon; any other WIFI_BLE device shows
 * the WiFi icon.
 */
fun Device.getDeviceNetIcon(): Int? {
    if(getDeviceType() == DeviceType.ZIGBEE || getDeviceType() == DeviceType.ZIGBEE_GROUP){
        return R.mipmap.icon_zigbee
    }
    return when (deviceNetType) {
        DeviceNetType.WIFI -> R.mipmap.app_dev_type_wifi
        DeviceNetType.BLE -> R.mipmap.app_dev_type_bt
        DeviceNetType.WIFI_BLE ->
            if (this is WifiBleDevice && currentMode == DeviceNetType.BLE) R.mipmap.app_dev_type_bt else R.mipmap.app_dev_type_wifi
        DeviceNetType.G24 -> R.mipmap.app_dev_type_24g
    }
}

/**
 * Returns an empty string instead of null when produceId, the model or its icon is missing.
 */
fun Device.getDeviceModelIcon(): String {
    return DeviceModelManage.getDeviceModelByPid(produceId ?: return "")?.icon ?: ""
}

val Device.deviceModelIcon: String
    @JvmName("deviceModelIconOf") get() = getDeviceModelIcon()

val Device.deviceNetIcon: Int?
    @JvmName("deviceNetIconOf") get() = getDeviceNetIcon()

val Device.deviceType: DeviceType
    @JvmName("deviceTypeOf") get() = getDeviceType()


/**
 * Decided only by the runtime class, checked in this order: group types first, then
 * BleThirdDevice, then ZigBeeDevice, and COMMON for anything else. The order decides the result
 * only for a class that extends more than one of these.
 */
fun Device.getDeviceType(): DeviceType  {
    if(this is BleGroupDevice){ return DeviceType.BLE_GROUP }
    if(this is WifiGroupDevice){ return DeviceType.WIFI_GROUP }
    if(this is ZigbeeGroupDevice){ return DeviceType.ZIGBEE_GROUP }
    if(this is BleThirdDevice){ return DeviceType.BLE_THIRD }
    if(this is ZigBeeDevice){ return DeviceType.ZIGBEE }
    return DeviceType.COMMON
}
/**
 * Stores the value under deviceId, and does nothing when deviceId is null.
 */
fun Device.setDeviceType(value: DeviceType) {
    this.deviceId?.let{ deviceTypes[it] = value }
}

/**
 * Network "04" takes precedence over the net type and yields a ZigBee group. WIFI and WIFI_BLE
 * both yield WifiGroupDevice and BLE yields BleGroupDevice; G24 or a null type gives null.
 * Example: ("04", null) gives ZigbeeGroupDevice, and (null, BLE) gives BleGroupDevice.
 */
fun DeviceManage.newGroupDevice(netword: String? ,deviceNetType: DeviceNetType?) : Device? {
    if(netword == "04"){
        return ZigbeeGroupDevice()
    }else if(deviceNetType == null){
        return null
    }else {
        return when (deviceNetType) {
            DeviceNetType.WIFI -> {
                WifiGroupDevice()
            }
            DeviceNetType.WIFI_BLE -> {
                WifiGroupDevice()
            }
            DeviceNetType.BLE -> {
                BleGroupDevice()
            }
            else -> null
        }
    }
}

/**
 * Captures the config-network command, built with the current AppParams.token, and the
 * restore-factory command alongside the device id for the offline BLE cache.
 */
fun SingleBleDevice.toBleDeviceOfflinePo(): BleDeviceOfflinePo {
    val po = BleDeviceOfflinePo()
    po.deviceId = deviceId
    po.configInfo = getBleToDeviceSendConfigNetInfoCmd1(AppParams.token)
    po.unBindInfo = getBleToDeviceRestoreFactoryCmd4()
    return po
}

fun Device.getDpIds(): List<Int>? {
    return getDeviceMode()?.dpid
}

fun Device.getDeviceTypeCode(): String? {
    return getDeviceMode()?.deviceTypeCode
}


/**
 * All model lookups go through produceId. A null produceId or an unknown model gives null, so the
 * checks based on dpid and type code return false.
 */
fun Device.getDeviceMode(): DeviceModelV2Po.DeviceModel? {
    return DeviceModelManage.getDeviceModelByPid(produceId ?: return null)
}

/**
 * True only when isSydaNor passes, the device is not G24, and the model's dpid list contains 1. A
 * missing model or dpid list gives false.
 */
fun Device.isSwitchEnable(): Boolean {
    if (produceId == null) return false
    if (!isSydaNor()) return false
    if(deviceNetType == DeviceNetType.G24) return false
    return getDeviceMode()?.dpid?.run {
        contains(1)
    } ?: run { false }
}

fun Device.isNetGateway(): Boolean {
    return getDeviceMode()?.deviceTypeCode == "08"
}

fun Device.isNetType(): Boolean {
    return deviceNetType == DeviceNetType.WIFI_BLE || deviceNetType == DeviceNetType.WIFI
}

/**
 * BLE devices always qualify. A WifiBleDevice qualifies only when its model's exts contains "1",
 * and every other device gets false.
 */
fun Device.isSupportSingleBle(): Boolean {
    if (deviceNetType == DeviceNetType.BLE)
        return true
    if (this is WifiBleDevice) {
        return getDeviceMode()?.exts?.run {
            contains("1")
        } ?: run { false }
    }
    return false
}

/**
 * After refresh, a WifiBleDevice also gets a BLE connection attempt by its MAC, and a gateway is
 * asked for its sub-devices. sendGetSubDeviceMessage checks the gateway and the type again itself.
 */
fun Device.refreshByApp() {
    refresh()
    if (this is WifiBleDevice) {
        BleHelper.connectWifiBle(macAddress)
    }
    if(isNetGateway()){
        sendGetSubDeviceMessage()
    }
}

/**
 * A null model or type code compares as an empty string, so the result is false.
 */
fun Device.isSensorDevice(): Boolean = (getDeviceMode()?.deviceTypeCode ?: "") == "03"

/**
 * Looks the device up by MAC and connects only when it is a WifiBleDevice that supports single
 * BLE, has BLE enabled and is not already connected. Any exception is printed and swallowed, so
 * callers such as refreshByApp carry on.
 */
fun BleHelper.connectWifiBle(macAddress: String?, retryCount: Int = 3, isConfigDevice:Boolean = false){
    try {
        val device = DeviceManage.findDeviceByMacAddress(macAddress)
        if (device is WifiBleDevice && device.isSupportSingleBle() && device.bleIsEnable) {
            if (device.bleDevice?.isConnected != true) {
                connect(macAddress,isConfigDevice,retryCount = retryCount)
            }
        }
    }catch (e:Exception){
        e.printStackTrace()
    }

}

/**
 * When NetApi can find the device on the LAN, passes localhostTcpIpAddress with video port 7899,
 * audio and record port 7898, and isInit true. Otherwise it passes ip with ports 7897 and 7896 and
 * no isInit. A null deviceId throws at the !! check.
 */
public fun WifiBleDevice.skipAudio(session_id: String, caller: String = "app") {
    if(NetApi.lanCanFindDevice(deviceId!!)) {
        AppInit.context.startActivity(Intent(AppInit.context, AudioActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("caller", caller)
            putExtra("deviceId", deviceId)
            putExtra("sessionId", session_id)
            putExtra("ip", localhostTcpIpAddress)
            putExtra("videoPort", 7899)
            putExtra("audioPort", 7898)
            putExtra("recordPort", 7898)
            putExtra("isInit", true)
        })
    }else{
        AppInit.context.startActivity(Intent(AppInit.context, AudioActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("caller", caller)
            putExtra("deviceId", deviceId)
            putExtra("sessionId", session_id)
            putExtra("ip", ip)
            putExtra("videoPort",7897)
            putExtra("audioPort", 7896)
            putExtra("recordPort", 7896)
        })
    }
}


/**
 * Same LAN or remote split and ports as skipAudio, but opens AvTipActivity and always sets caller
 * to "device".
 */
public fun WifiBleDevice.skipAvTip(SessionId: String, device: WifiBleDevice) {
    if(NetApi.lanCanFindDevice(deviceId!!)) {
        AppInit.context.startActivity(Intent(AppInit.context, AvTipActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("caller", "device")
            putExtra("deviceId", deviceId)
            putExtra("sessionId", SessionId)
            putExtra("ip", localhostTcpIpAddress)
            putExtra("videoPort", 7899)
            putExtra("audioPort", 7898)
            putExtra("recordPort", 7898)
            putExtra("isInit", true)
        })
    }else{
        AppInit.context.startActivity(Intent(AppInit.context,AvTipActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("caller", "device")
            putExtra("deviceId", deviceId)
            putExtra("sessionId", SessionId)
            putExtra("ip", ip)
            putExtra("videoPort",7897)
            putExtra("audioPort",7896)
            putExtra("recordPort",7896)
        })
    }
}


/**
 * Same LAN or remote split and ports as skipAudio, for AudioVideoActivity. An empty session_id is
 * replaced by the result of getAvSessionId().
 */
fun WifiBleDevice.skipAudioVideo(session_id: String, caller: String = "app") {
    if(NetApi.lanCanFindDevice(deviceId!!)) {
        AppInit.context.startActivity(Intent(AppInit.context, AudioVideoActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("caller", caller)
            putExtra("deviceId", deviceId)
            if(!session_id.equals("") && session_id.length > 0) {
                putExtra("sessionId", session_id)
            }else{
                putExtra("sessionId",getAvSessionId())
            }
            putExtra("ip", localhostTcpIpAddress)
            putExtra("videoPort",7899)
            putExtra("audioPort",7898)
            putExtra("recordPort",7898)
            putExtra("isInit", true)
        })
    }else{
        AppInit.context.startActivity(Intent(AppInit.context, AudioVideoActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("caller", caller)
            putExtra("deviceId", deviceId)
            if(!session_id.equals("") && session_id.length > 0) {
                putExtra("sessionId", session_id)
            }else{
                putExtra("sessionId",getAvSessionId())
            }
            putExtra("ip", ip)
            putExtra("videoPort",7897)
            putExtra("audioPort",7896)
            putExtra("recordPort",7896)
        })
    }
}
