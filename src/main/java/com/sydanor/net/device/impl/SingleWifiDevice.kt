/*
 * Wi‑Fi device that reaches its hardware over two TCP channels, a server channel addressed by the
 * inherited ip and port and a LAN channel addressed by localhostTcpIpAddress and localhostTcpPort.
 * Device commands are JSON strings framed by wifiCmd with a msg, pv, cmd number and sn. LAN copies
 * are sent as that frame, while server copies are wrapped by getToServerPublish. Most actions send
 * one payload to both channels, and NetApi skips a channel whose sender is null. Online state
 * combines the value reported through the server with LAN reachability from wifiUdpServer. refresh
 * resets the subscription flag and then re-sends the subscribe and search requests.
 */
package com.sydanor.net.device.impl

import com.alibaba.fastjson.JSONObject
import com.sydanor.common.utils.WifiUtils
import com.sydanor.common.utils.convert.imp.ImportValue
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.abs.TcpLocalhostAction
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.NetTcpMessage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.lan.tcp.message.WifiTcpMessage
import com.sydanor.net.utils.SnUtils
import com.sydanor.net.utils.sendSearchDeviceStatus
import com.sydanor.net.utils.sendSubscribeServer

open class SingleWifiDevice : Device(), TcpLocalhostAction, TcpNetAction {

    override var checkLocalhostOnline: Int = 0
        get() {
            // The getter ignores the backing field, so a value written through the setter is never
            // read back. It asks wifiUdpServer on every read and maps LAN presence of deviceId to
            // 1 and absence to 0.
            return if (NetApi.wifiUdpServer.isLocalhostOnline(deviceId)) 1 else 0
        }
        set(value) {
            field = value
        }

    // Falls back to the LAN state while the server reports the device offline
    override var checkOnline: Int = 0
        get() {
            // With a stored 0 and the device present on the LAN, this returns 1. With a stored 2
            // it returns 2 whatever the LAN state is.
            return if (field == 0) checkLocalhostOnline else field
        }
        internal set(value) {
            // Observers are notified only when the stored value changes. A change in LAN
            // reachability alone never passes through this setter, so it raises no notification.
            // The post runs observers on onlineHandler rather than on the caller's thread.
            if (value != field) {
                field = value
                onlineHandler.post {
                    onlineObverse.notifyObservers(deviceId)
                }
            }
        }

    override var checkSubscribeServer: Boolean = false

    @ImportValue(name = "firmwareVersion")
    override var firmwareVersion: String? = null

    override val deviceNetType: DeviceNetType
        get() = DeviceNetType.WIFI

    override var serverTcpIpAddress: String = ""
        get() {
            // The getter ignores the field and derives the address from ip on each read, giving an
            // empty string when ip is null, so assigning this property has no effect on what is
            // read.
            return ip ?: ""
        }

    override var serverITcpPort: Int = -1
        get() {
            // Read from port on every access, so the -1 default and any assigned value are never
            // returned.
            return port
        }

    /**
     * LAN address and port default to empty and -1 and must be assigned before LAN sends can reach
     * the device.
     */
    override var localhostTcpIpAddress: String = ""

    override var localhostTcpPort: Int = -1

    override fun getRssi(rssiCallback: (Int) -> Unit) {
        val mWifiInfo = WifiUtils.getMWifiInfo()
        // Uses the Wi‑Fi info returned by WifiUtils and reports 0 when it returns null. The
        // callback is always invoked synchronously.
        val rssi = if (null == mWifiInfo) 0 else mWifiInfo.rssi
        rssiCallback(rssi)
    }

    /**
     * The cmd builders below fix the cmd number. Their default sn comes from
     * SnUtils.getMilliSecondSn, whereas getWifiCmdOrder, both cmd 1 builders and wifiCmd default
     * to System.currentTimeMillis.
     */
    fun getWifiToDeviceSearchDeviceInfoCmd0(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn()
    ): String {
        return wifiCmd(0, msg, sn)
    }

    fun getWifiToDeviceSearchDeviceInfoCmd2(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn()
    ): String {
        return wifiCmd(2, msg, sn)
    }

    fun getWifiToDeviceSetDevicePropertyCmd3(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn()
    ): String {
        return wifiCmd(3, msg, sn)
    }

    fun getWifiToDeviceRestoreFactoryCmd4(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn()
    ): String {
        return wifiCmd(4, msg, sn)
    }

    fun getWifiToDeviceOTAUpgradeCmd5(
        url: String,
        fsize: Int,
        sv: String,
        sn: String = SnUtils.getMilliSecondSn()
    ): String {
        // With fsize 1024 and sv "1.2", msg becomes {"url":"<url>","fs":1024,"sv":"1.2"}. The
        // values are interpolated as is, without JSON escaping.
        return wifiCmd(
            5,
            "{\"url\":\"${url}\",\"fs\":${fsize},\"sv\":\"$sv\"}",
            sn
        )
    }

    fun getWifiToDeviceDeviceDebugCmd9(msg: String, sn: String = SnUtils.getMilliSecondSn()): String {
        return wifiCmd(9, msg, sn)
    }

    open fun getWifiCmdOrder(
        cmd: Int,
        msg: String,
        sn: String = System.currentTimeMillis().toString(),
        pv: Int = 0
    ): String {
        // This is open so subclasses can change how cmd frames are built. pv is passed through
        // unchanged.
        return wifiCmd(cmd, msg, sn, pv)
    }

    fun getWifiToDeviceSendConfigNetInfoCmd1(
        msg: String,
        sn: String = System.currentTimeMillis().toString()
    ): String {
        return wifiCmd(1, msg, sn)
    }

    fun getWifiToDeviceSendConfigNetInfoCmd1(
        token: String,
        lng: String,
        lat: String,
        ssid: String,
        bssid: String,
        passwd: String,
        sn: String = System.currentTimeMillis().toString(),
        domain: String? = null
    ): String {
        // Fields are set as given, domain is added only when it is non-null, and the resulting
        // JSON text is framed as cmd 1 through the string overload.
        val jsonObject = JSONObject()
        jsonObject["user_token"] = token
        jsonObject["lng"] = lng
        jsonObject["lat"] = lat
        jsonObject["ssid"] = ssid
        jsonObject["bssid"] = bssid
        jsonObject["passwd"] = passwd

        if (null != domain) {
            jsonObject["domain"] = domain
        }
        return getWifiToDeviceSendConfigNetInfoCmd1(jsonObject.toJSONString(), sn)
    }

    fun wifiCmd(
        cmd: Int,
        msg: String,
        sn: String = System.currentTimeMillis().toString(),
        pv: Int = 0
    ): String {
        // msg is inserted raw, so it must already be a JSON value, while sn is quoted and pv and
        // cmd are numbers. For example, wifiCmd(3, "{}", "42") yields
        // {"msg":{},"pv":0,"cmd":3,"sn":"42"}. trimIndent strips the raw string's leading newline
        // and indentation.
        return """
            {"msg":${msg},"pv":$pv,"cmd":${cmd},"sn":"$sn"}
        """.trimIndent()
    }

    override fun letDeviceOff() {
        // One sn is shared by the server and LAN copies. Attribute 1 is set to 0 here and to 255
        // in letDeviceOn.
        val sn = System.currentTimeMillis().toString()
        // The server copy is published with type 3, and the LAN copy is the same data sent as a
        // cmd 3 set-property frame.
        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(
                    3,
                    "{\"data\":{\"1\":0},\"attr\":[1]}",
                    sn
                )
            )
        )
        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress, localhostTcpPort,
                getWifiToDeviceSetDevicePropertyCmd3(
                    "{\"data\":{\"1\":0},\"attr\":[1]}",
                    sn
                )
            )
        )
    }

    override fun sendMessage(data: String, sn: String) {
        // The same data and sn go to both channels. Each send is skipped when its sender is null.
        NetApi.getNetTcpSender()?.sendMessage(
            TcpMessageBuilder.NetMessageBuilder(data)
                .tcpAddress(serverTcpIpAddress)
                .tcpPort(serverITcpPort)
                .build(sn)
        )

        NetApi.getWifiTcpSender()?.sendMessage(
            TcpMessageBuilder.WifiMessageBuilder(data)
                .tcpAddress(localhostTcpIpAddress)
                .tcpPort(localhostTcpPort)
                .build(sn)
        )
    }

    fun sendMessageToWifi(data: String, sn: String) {
        // LAN channel only, with no server copy.
        NetApi.getWifiTcpSender()?.sendMessage(
            TcpMessageBuilder.WifiMessageBuilder(data)
                .tcpAddress(localhostTcpIpAddress)
                .tcpPort(localhostTcpPort)
                .build(sn)
        )
    }

    fun sendMessageToServer(data: String, sn: String) {
        // Server channel only, with no LAN copy.
        NetApi.getNetTcpSender()?.sendMessage(
            TcpMessageBuilder.NetMessageBuilder(data)
                .tcpAddress(serverTcpIpAddress)
                .tcpPort(serverITcpPort)
                .build(sn)
        )
    }

    override fun letDeviceOn() {
        // Mirrors letDeviceOff but sets attribute 1 to 255.
        val sn = System.currentTimeMillis().toString()
        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(
                    3,
                    "{\"data\":{\"1\":255},\"attr\":[1]}",
                    sn
                )
            )
        )
        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress, localhostTcpPort,
                getWifiToDeviceSetDevicePropertyCmd3(
                    "{\"data\":{\"1\":255},\"attr\":[1]}",
                    sn
                )
            )
        )
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestory() {
        super.onDestory()
    }

    override fun unbind() {
        // super.unbind runs before the messages are sent. The uid is inserted unquoted. Only the
        // LAN cmd 4 frame receives the local sn, because the server publish with type 4 is called
        // without one.
        super.unbind()
        val sn = System.currentTimeMillis().toString()
        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(4, "{\"uid\":${NetApi.getUserId()}}")
            )
        )
        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress, localhostTcpPort,
                getWifiToDeviceRestoreFactoryCmd4("{\"uid\":${NetApi.getUserId()}}", sn)
            )
        )
    }

    override fun sendUnBindMessage() {
        // Follows the same path as unbind, except that the sn comes from SnManage.createSn and
        // still goes only to the LAN frame.
        super.sendUnBindMessage()
        val sn = SnManage.createSn()
        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(4, "{\"uid\":${NetApi.getUserId()}}")
            )
        )
        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress, localhostTcpPort,
                getWifiToDeviceRestoreFactoryCmd4("{\"uid\":${NetApi.getUserId()}}", sn)
            )
        )
    }

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) {
        val sn = System.currentTimeMillis().toString()
        val wifiSender = NetApi.getWifiTcpSender()
        if (null != wifiSender) {
            // The inner cmd 5 frame gets its own default sn from SnUtils, while the builder is
            // given the currentTimeMillis sn, so the two can differ.
            wifiSender.sendMessage(
                TcpMessageBuilder.WifiMessageBuilder(
                    getWifiToDeviceOTAUpgradeCmd5(
                        url,
                        fsize,
                        sv
                    )
                ).tcpPort(localhostTcpPort)
                    .tcpAddress(localhostTcpIpAddress)
                    .build(sn)
            )
        }
        val netSender = NetApi.getNetTcpSender()
        if (null != netSender) {
            // The server copy wraps a wifiCmd(5) frame with a currentTimeMillis default sn inside
            // getToServerPublish, which receives sn.
            netSender.sendMessage(
                TcpMessageBuilder.NetMessageBuilder(
                    getToServerPublish(
                        wifiCmd(
                            5,
                            "{\"url\":\"${url}\",\"fs\":${fsize},\"sv\":\"$sv\"}"
                        ),
                        sn
                    )
                ).tcpPort(serverITcpPort)
                    .tcpAddress(serverTcpIpAddress)
                    .build(sn)
            )
        }
    }

    override fun refresh() {
        super.refresh()
        // All pending mainHandler callbacks are dropped, and checkSubscribeServer is cleared
        // before the subscribe and search requests are sent, so it reads false from the moment
        // those requests go out.
        mainHandler.removeCallbacksAndMessages(null)
        checkSubscribeServer = false
        sendSubscribeServer()
        sendSearchDeviceStatus()
    }
}
