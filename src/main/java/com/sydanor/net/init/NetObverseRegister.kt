/*
 * Sets up, once register runs, how devices react to messages from the server and from the local
 * Wi-Fi channel, and to phone network changes. After a UDP broadcast, an Observer on DeviceManage
 * takes each added device that is a TcpNetAction with an id. For that device it registers
 * listeners bound to device.lifecycle, which write online, open and subscription flags onto the
 * device that sent the message. Only then does it send the subscribe request. A NetStatusManager
 * listener clears those subscription flags and marks devices offline when the network type changes
 * or is lost.
 */
package com.sydanor.net.init

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.TcpLocalhostAction
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.device.impl.ZigBeeDevice
import com.sydanor.net.utils.sendSearchDeviceStatus
import com.sydanor.net.utils.sendSubscribeServer
import java.util.Observable
import java.util.Observer

object NetObverseRegister {

    fun register() {
        // The broadcast is sent before the observer exists, so it does not wait for any device to
        // be added.
        NetApi.wifiUdpServer.sendBroadcast()

        DeviceManage.observerAdd(object : Observer {
            override fun update(o: Observable?, dev: Any?) {
                // The notified argument is the added device; anything that is not both a Device
                // and a TcpNetAction is ignored.
                if (dev !is Device) return
                if (dev !is TcpNetAction) return
                val device: Device = dev
                // Every listener below is keyed by deviceId, so a device without an id gets no
                // listeners and no subscribe request.
                val deviceId = device.deviceId ?: return
                // 收到服务器消息，说明可以连接外网
                NetApi.addServerSendMessageToClientListener(
                    device.lifecycle,
                    deviceId
                ) { _, _ ->
                    if (!NetStatusManager.isEnableToInternet) {
                        // Any server message for this device counts as proof of internet access;
                        // the check keeps an already-true flag from being written again.
                        NetStatusManager.isEnableToInternet = true
                    }
                }
                // Handles the reply to a subscribe request. With res "1" the device is marked
                // subscribed and its status is queried; any other value, such as "0", clears the
                // flag and sends the subscribe request again.
                NetApi.addServerSendMessageToClientListener(
                    device.lifecycle,
                    deviceId
                ) lit@{ params, remote ->
                    if (params["cmd"] == "subscribe") {
                        if (remote !is TcpNetAction) return@lit
                        val remoteDevice = remote
                        remoteDevice.checkSubscribeServer = (params["res"] == "1")
                        if (remoteDevice.checkSubscribeServer) {
                            remote.sendSearchDeviceStatus()
                        } else {
                            remote.sendSubscribeServer()
                        }
                    }
                }
                NetApi.addServerSendMessageToClientListener(
                    device.lifecycle,
                    deviceId
                ) lit@{ params, remote ->
                    if (params["cmd"] == "publish") {
                        if (remote !is TcpNetAction) return@lit
                        // Remembers a cmd 7 so the topic check further down does not mark the
                        // device online again in the same message.
                        var isCmd7 = false
                        val jsonText = params["message"]
                        // The parsing sits inside tryCatch, so failures while reading message are
                        // passed to that helper instead of to the caller.
                        tryCatch {
                            JSON.parseObject(jsonText)?.let {
                                it.getJSONObject("msg")?.let { msgJson ->
                                    msgJson.getJSONObject("data")?.let { dataJson ->
                                        if (dataJson.containsKey("1")) {
                                            // The "1" field of msg.data carries the open value and
                                            // is copied to checkOpen whatever the cmd is.
                                            remote.checkOpen = dataJson.getIntValue("1")
                                        }
                                    }
                                }
                                if (it.containsKey("cmd")) {
                                    it.getInteger("cmd")?.let { cmd ->
                                        if (cmd == 7) {
                                            // cmd 7 marks the device offline: its LAN cache entry
                                            // is dropped and checkOnline, and netOnline for
                                            // WifiBleDevice, become 0.
                                            isCmd7 = true
                                            NetApi.wifiUdpServer?.removeDeviceLanCache(remote.deviceId)
                                            remote.checkOnline = 0
                                            remote.isRecvRemoteTcpData = false
                                            if (remote is WifiBleDevice) {
                                                remote.netOnline = 0
                                            }
                                        }
                                        if (cmd != 4) {
                                            params["topic"]?.let { topic ->
                                                if (topic.contains("device_")) {
                                                    if (!isCmd7) {
                                                        remote.checkOnline = 1
                                                        if (remote is WifiBleDevice) {
                                                            remote.netOnline = 1
                                                        }
                                                    }
                                                    remote.isRecvRemoteTcpData = true
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                NetApi.addServerSendMessageToClientListener(
                    device.lifecycle,
                    deviceId
                ) lit@{ params, remote ->
                    if (params["cmd"] == "get") {
                        if (remote !is TcpNetAction) return@lit
                        // A "get" reply carries its state as JSON text; its online boolean is
                        // mapped to 1 or 0 and written to checkOnline and, for WifiBleDevice, to
                        // netOnline.
                        val json = JSONObject.parseObject(params["state"])
                        val online = json.getBoolean("online")
                        val netOnline = if (online) 1 else 0
                        if (remote is WifiBleDevice) {
                            remote.netOnline = netOnline
                        }
                        remote.checkOnline = netOnline
                        if (json.containsKey("1")) {
                            remote.checkOpen = json.getInteger("1")
                        }
                    }
                }
                NetApi.addWifiDeviceSendMessageToClientListener(
                    device.lifecycle,
                    deviceId
                ) lit@{ params, remote ->
                    if (remote !is TcpLocalhostAction) return@lit
                    // On the local channel, any message marks the device reachable on the LAN,
                    // whatever its contents.
                    remote.checkLocalhostOnline = 1
                    params.getJSONObject("msg")?.let { msgJson ->
                        msgJson.getJSONObject("data")?.let {
                            if (it.containsKey("1")) {
                                remote.checkOpen = it.getInteger("1")
                            }
                        }
                    }
                }
                // 子设备上下线：20/21 按 online 字段设置，22 上线，23 下线
                val bleChildModMessage: (JSONObject, Device) -> Unit = lit@{ params: JSONObject, remote: Device ->
                    val cmd = params.getInteger("cmd")
                    // Child-device messages without msg.subdev are ignored.
                    val msgJson = params.getJSONObject("msg") ?: return@lit
                    val dataJson = msgJson.getJSONArray("subdev") ?: return@lit
                    if (cmd == 20 || cmd == 21) {
                        // For cmd 20 and 21, each subdev entry is an object with its own "id" and
                        // "online" value.
                        for (i in 0 until dataJson.size) {
                            val child = dataJson.getJSONObject(i)
                            val found = DeviceManage.findDeviceById(child.getString("id"))
                            // Only ZigBeeDevice children are updated; ids that match another type,
                            // or no device at all, are skipped.
                            if (found is ZigBeeDevice) {
                                found.netOnline = child.getInteger("online")
                            }
                        }
                    } else if (cmd == 22) {
                        // For cmd 22 and 23, each subdev entry is a plain id string and the state
                        // is fixed: 22 sets 1 and 23 sets 0.
                        for (i in 0 until dataJson.size) {
                            val dId = dataJson.getString(i)
                            val found = DeviceManage.findDeviceById(dId)
                            if (found is ZigBeeDevice) {
                                found.netOnline = 1
                            }
                        }
                    } else if (cmd == 23) {
                        for (i in 0 until dataJson.size) {
                            val dId = dataJson.getString(i)
                            val found = DeviceManage.findDeviceById(dId)
                            if (found is ZigBeeDevice) {
                                found.netOnline = 0
                            }
                        }
                    }
                }
                // The local channel already delivers parsed JSON, so the child handler is passed
                // as it is.
                NetApi.addWifiDeviceSendMessageToClientListener(
                    device.lifecycle,
                    deviceId,
                    bleChildModMessage
                )
                NetApi.addServerSendMessageToClientListener(
                    device.lifecycle,
                    deviceId
                ) { params, remote ->
                    if (params["cmd"] == "publish") {
                        // On the server channel, the publish text is parsed here before being
                        // passed to the child handler; this parse is not wrapped in tryCatch.
                        params["message"]?.let {
                            bleChildModMessage(JSON.parseObject(it), remote)
                        }
                    }
                }

                device.sendSubscribeServer(true)
            }
        })

        NetStatusManager.addListener { old, type, isAvailable ->
            if ((old != type) || !isAvailable) {
                DeviceManage.forEachNetDevice {
                    if (it is WifiBleDevice) {
                        it.checkSubscribeServer = false
                    } else if (it is SingleWifiDevice) {
                        it.checkSubscribeServer = false
                    }
                }
            }
            // When the network is lost, only WifiBleDevice has netOnline set to 0. For example, a
            // ZigBeeDevice keeps its last netOnline value.
            if (!isAvailable) {
                DeviceManage.forEachNetDevice {
                    if (it is WifiBleDevice) {
                        it.netOnline = 0
                    }
                }
            }
        }
    }
}
