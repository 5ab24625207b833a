/*
 * Routes each TCP payload read by the shared reader. Listeners registered under the sender's
 * "ip:port" see every payload first. Then a non-public address on port 5555 takes the local path,
 * which parses JSON and feeds per-device listeners. Everything else takes the server path, which
 * accepts only cmd=publish, cmd=subscribe or cmd=get text and feeds global and per-device
 * listeners from a key/value map. Both paths then pass the message's "sn" to SnManage.letInvalid.
 * Every listener call has its own try/catch, so one throwing listener does not stop the rest.
 */
package com.sydanor.net.lan.tcp.deamon

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sydanor.common.BuildConfig
import com.sydanor.common.utils.TextUtils
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.deamon.abs.BaseTcpReadClient
import com.sydanor.net.lan.tcp.message.abs.BaseTcpMessage
import com.sydanor.net.lan.tcp.status.ServerSendMessageToClientListenerManager
import com.sydanor.net.lan.tcp.status.ServerSendMessageToClientListenerManager2
import com.sydanor.net.lan.tcp.status.SocketSendMessageToClientManager
import com.sydanor.net.lan.tcp.status.WifiDeviceSendMessageToClientListenerManager
import com.sydanor.net.lan.udp.WifiUdpServer
import com.sydanor.net.utils.IpUtils

/**
 * 分发TCP消息给ListenerManager
 * */
object ReadTcpClient : BaseTcpReadClient<BaseTcpMessage>() {
    init {
        name = "TcpReadClient"
    }

    override fun onDispatchData(data: String, ip: String, port: Int) {
        val targetListener = SocketSendMessageToClientManager.mListener["$ip:$port"] as List<((String, String, Int) -> Unit)>?
        //todo 处理头
        targetListener?.forEach {
            try {
                it.invoke(data, ip, port)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 判断是否是本地消息
        if (!IpUtils.isPublicIp(ip) && port == 5555) {
            dispatchToWifi(data, ip, port)
        } else {
            dispatchToNet(data, ip, port)
        }
    }

    private fun checkIsWifiSendMessageToClient(data: String): Boolean {
        // Returns true for every input, so every local-path payload is parsed as JSON.
        return true
    }

    // 判断是否是 网络下发消息
    private fun checkIsNetSendMessageToClient(data: String): Boolean {
        //todo 和底层讨论规定一个固定的头
        return data.contains("cmd=publish") ||
                data.contains("cmd=subscribe") ||
                data.contains("cmd=get")
    }


    private fun dispatchToWifi(data: String, ip: String, port: Int) {
        if (checkIsWifiSendMessageToClient(data)) {
            val jsonObj = JSON.parseObject(data)
            // The device id is looked up by sender IP in the UDP discovery table, not read from
            // the JSON body.
            val targetDevice = DeviceManage.findDeviceById(getDeviceIdByLocalhostData(jsonObj, ip, port));
            if (targetDevice != null) {
                //分发数据，局域网设备实时获取数据等
                val targetListener = WifiDeviceSendMessageToClientListenerManager.mListener[targetDevice.deviceId] as List<((JSONObject, Device) -> Unit)>?
                targetListener?.forEach {
                    try {
                        it.invoke(jsonObj,targetDevice)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                //todo 实现一个内存设备
                val udpDeviceInfo = WifiUdpServer.get().udpWifiDeviceByIp[ip]
                if (udpDeviceInfo != null) {
                    //分发数据，局域网设备实时获取数据等
                    val targetListener = WifiDeviceSendMessageToClientListenerManager.mListener[udpDeviceInfo.did] as List<((JSONObject, Device) -> Unit)>?
                    targetListener?.forEach {
                        try {
                            // A new SingleWifiDevice is built for each listener call. It carries
                            // the discovered did and IP, plus BuildConfig.WIFI_TCP_PORT rather
                            // than the sender's port.
                            val singleWifiDevice = SingleWifiDevice()
                            singleWifiDevice.deviceId = udpDeviceInfo.did
                            singleWifiDevice.localhostTcpIpAddress = udpDeviceInfo.ip
                            singleWifiDevice.localhostTcpPort = BuildConfig.WIFI_TCP_PORT
                            it.invoke(jsonObj, singleWifiDevice)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            // Runs whether or not a device or listener was found, so any "sn" in the payload is
            // invalidated.
            tryCatch {
                val sn = jsonObj.getString("sn")
                if (sn != null) {
                    SnManage.letInvalid(sn)
                }
            }
        }
    }

    private fun dispatchToNet(data: String, ip: String, port: Int) {
        //todo 作用在哪里
        if (checkIsNetSendMessageToClient(data)) {
            // The arrival time per "ip:port" is recorded before the payload is parsed.
            NetApi.sendMessageTimeRecorder["$ip:$port"] = System.currentTimeMillis()
            val map = TextUtils.paramsToMap(data, ip, port).toMutableMap()
            try {
                // Gives listeners the sender's address under "_addressInfo", since the map alone
                // carries no socket context.
                map["_addressInfo"] = "$ip:$port"
                //分发数据，不带目标的
                ServerSendMessageToClientListenerManager2.mListener.forEach {
                    try {
                        it.invoke(map)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                //分发数据，局域网设备实时获取数据等
                val targetDevice = DeviceManage.findDeviceById(getDeviceIdByServerData(map))
                if (targetDevice != null) {
                    val targetListener = ServerSendMessageToClientListenerManager.mListener[targetDevice.deviceId] as List<((Map<String, String>, Device) -> Unit)>?
                    targetListener?.forEach {
                        try {
                            it.invoke(map,targetDevice)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                if (map["message"] != null) {
                    // "message" holds a JSON string whose "sn" is invalidated. A parse failure
                    // here lands in the outer catch after all listeners have already run.
                    SnManage.letInvalid(JSONObject.parseObject(map["message"]).getString("sn"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getDeviceIdByLocalhostData(json: JSONObject, ip: String, port: Int): String? {
        //todo 需要测试工作是否正常
        val udpDev = NetApi.wifiUdpServer.udpWifiDeviceByIp[ip]
        return udpDev?.did
    }

    private fun getDeviceIdByServerData(map: Map<String, String>): String? {
        // "device_id" takes precedence over "topic" when both are present.
        if (map["device_id"] != null) {
            return checkNotNull(map["device_id"]) { "device_id不可能为空" }
        }
        return if (map["topic"] != null) {
            // Prefixes are stripped in order, once each. "device_control_abc" becomes
            // "control_abc" and then "abc". "control_device_abc" becomes only "device_abc",
            // because "device_" is tried first.
            checkNotNull(map["topic"]) { "topic不可能为空" }.removePrefix("device_").removePrefix("control_")
        } else {
            null
        }
    }
}
