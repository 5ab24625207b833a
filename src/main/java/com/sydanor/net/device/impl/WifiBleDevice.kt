/*
 * Controls a device that can be reached three ways: over BLE, over a TCP link on the local
 * network, and over a TCP link through a server. WiFi commands are JSON frames holding msg, pv,
 * cmd and sn, and most actions send the same payload down both TCP senders with one shared sn. BLE
 * commands are packed by reqCmdToBlePkg and queued on the BLE sender. Online state is derived from
 * three sources (netOnline, checkLocalhostOnline and bleOnline), and each change raises a
 * notification. The additionalDetail setter picks currentMode, which then decides the key chosen
 * in updateDeviceData and whether refresh uses BLE at all.
 */
package com.sydanor.net.device.impl

import com.alibaba.fastjson.JSONObject
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.utils.WifiUtils
import com.sydanor.common.utils.convert.imp.ImportValue
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.abs.TcpLocalhostAction
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.setEnableNotify
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.message.BleRetryMessage
import com.sydanor.net.lan.tcp.SnManage
import com.sydanor.net.lan.tcp.message.NetTcpMessage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.net.lan.tcp.message.WifiTcpMessage
import com.sydanor.net.utils.sendSearchDeviceStatus
import com.sydanor.net.utils.sendSearchDeviceStatusByGet
import com.sydanor.net.utils.sendSubscribeServer
import com.sydanor.net.utils.KeyUtils
import com.sydanor.net.utils.SnUtils

open class WifiBleDevice : SingleBleDevice(), TcpLocalhostAction , TcpNetAction {

    @ImportValue(name = "additionalDetail")
    var additionalDetail: String? = null
        set(value) {
            value?.let {
                try {
                    // Backslashes are stripped before parsing, so an escaped JSON string still
                    // parses as an object.
                    val jsonTmp = JSONObject.parseObject(it.replace("\\",""))
                    var result = ""
                    val btMacRs = jsonTmp.getString("bt_mac")
                    // A 12-character bt_mac such as "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6:",
                    // and is then trimmed and uppercased to "A1:B2:C3:D4:E5:F6". If bt_mac is
                    // missing or has any other length, macAddress is set to "".
                    if (btMacRs?.length == 12) {
                        for (t in 0 until 12 step 2) {
                            result += "${btMacRs[t]}${btMacRs[t + 1]}:"
                        }
                    }
                    macAddress = result.trim(':').uppercase()
                    // When adder is "app" the device is treated as BLE-only and remote TCP data is
                    // no longer taken. The other branch does not set isRecvRemoteTcpData back.
                    if (jsonTmp.getString("adder") == "app") {
                        currentMode = DeviceNetType.BLE
                        isRecvRemoteTcpData = false
                    } else {
                        currentMode = DeviceNetType.WIFI_BLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            field = value
        }

    @ImportValue(name = "firmwareVersion")
    override var firmwareVersion: String? = null

    override var checkOnline: Int = 0
        get() = if (netOnline == 1 || checkLocalhostOnline == 1 || bleOnline == 1) 1 else 0
        internal set(value) {
            if (value != field) {
                field = value
                // Observers are notified on onlineHandler only when the stored value actually
                // changes.
                onlineHandler.post { onlineObverse.notifyObservers(deviceId) }
            }
        }

    override fun getRssi(rssiCallback: (Int) -> Unit) {
        // Reports the RSSI that WifiUtils gives for the phone's WiFi, or 0 when it gives none.
        rssiCallback.invoke(WifiUtils.getMWifiInfo()?.rssi ?: 0)
    }

    /**
     * Subclasses can override this to change how command frames are built. All the open
     * getWifiTo... builders below go through it.
     */
    open fun getWifiCmdOrder(
        cmd: Int,
        msg: String,
        sn: String = System.currentTimeMillis().toString(),
        pv: Int = 0,
    ): String = wifiCmd(cmd, msg, sn, pv)

    // Builds the JSON command frame sent to the device over WiFi
    private fun wifiCmd(
        cmd: Int,
        msg: String,
        sn: String = System.currentTimeMillis().toString(),
        pv: Int = 0,
    ): String =
        """
            {"msg":${msg},"pv":${pv},"cmd":${cmd},"sn":"${sn}"}
        """.trimIndent()

    /**
     * Written only by setCheckOnlineStatus.
     */
    var bleOnline = 0

    var netOnline: Int = 0
        get() {
            // A stored 0 falls back to the live localhost state. So with the server flag at 0 and
            // the local link up, this reads 1.
            return if (field == 0) {
                checkLocalhostOnline
            } else {
                1
            }
        }
        set(value) {
            // A notification fires only when the stored value changes, not when the derived value
            // changes.
            if (value != field) {
                field = value
                handOnlineNotify()
            }
        }

    override var checkLocalhostOnline: Int = 0
        get() {
            // The value is read from wifiUdpServer on every access, so the stored field never
            // affects reads. The setter still calls handOnlineNotify on every write, even when the
            // value is the same.
            return if (NetApi.wifiUdpServer.isLocalhostOnline(deviceId)) {
                1
            } else {
                0
            }
        }
        set(value) {
            field = value
            handOnlineNotify()
        }

    override var checkSubscribeServer: Boolean = false

    override val deviceNetType: DeviceNetType = DeviceNetType.WIFI_BLE


    /**
     * Stays "" with port -1 until the local TCP endpoint is assigned.
     */
    override var localhostTcpIpAddress: String = ""
    override var localhostTcpPort: Int = -1
    /**
     * Derived from ip, giving "" when ip is null. Writes go to a field that this getter never
     * reads.
     */
    override var serverTcpIpAddress: String = ""
        get() { return ip?:""}

    override var serverITcpPort: Int = -1
        get() {
            return port
        }

    /**
     * Changed only by the additionalDetail setter.
     */
    var currentMode: DeviceNetType = DeviceNetType.WIFI_BLE
        private set

    override fun unbind() {
        super.unbind()
        // The BLE factory-restore command goes out first. Its lock message disconnects the BLE
        // device once the command completes.
        reqCmdToBlePkg(getBleToDeviceRestoreFactoryCmd4()).run {
            NetApi.getBleSender()
                ?.sendMessage(
                    BleLockMessage(this, bleDevice, 4) {
                        BleHelper.getBle().disconnect(bleDevice)
                    })
        }

        // This sn is used only in the local restore frame. The server publish below is built
        // without it.
        val sendSn = SnManage.createSn()
        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(4, """{"uid":${NetApi.getUserId()}}"""),
            ),
        )

        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress,
                localhostTcpPort,
                getWifiToDeviceRestoreFactoryCmd4("""{"uid":${NetApi.getUserId()}}""", sendSn),
            ),
        )
    }

    /**
     * Sends the same two TCP unbind messages as unbind, but has no BLE restore or disconnect step.
     */
    override fun sendUnBindMessage() {
        super.sendUnBindMessage()
        val sendSn = SnManage.createSn()
        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(4, """{"uid":${NetApi.getUserId()}}"""),
            ),
        )

        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress,
                localhostTcpPort,
                getWifiToDeviceRestoreFactoryCmd4("""{"uid":${NetApi.getUserId()}}""", sendSn),
            ),
        )
    }

    override fun letDeviceOff() {
        super.letDeviceOff()
        // One millisecond sn is shared by the server and local frames, which set attribute 1 to 0.
        val sendSn = System.currentTimeMillis().toString()

        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(3, """{"data":{"1":0},"attr":[1]}""", sendSn),
            ),
        )

        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress,
                localhostTcpPort,
                getWifiToDeviceSetDevicePropertyCmd3("""{"data":{"1":0},"attr":[1]}""", sendSn),
            ),
        )
    }

    /**
     * Works the same way as letDeviceOff, except attribute 1 is set to 255.
     */
    override fun letDeviceOn() {
        super.letDeviceOn()
        val sendSn = System.currentTimeMillis().toString()

        NetApi.getNetTcpSender()?.sendMessage(
            NetTcpMessage(
                serverTcpIpAddress,
                serverITcpPort,
                getToServerPublish(
                    3,
                    """{"data":{"1":255},"attr":[1]}""",
                    sendSn,
                ),
            ),
        )
        NetApi.getWifiTcpSender()?.sendMessage(
            WifiTcpMessage(
                localhostTcpIpAddress,
                localhostTcpPort,
                getWifiToDeviceSetDevicePropertyCmd3("""{"data":{"1":255},"attr":[1]}""", sendSn),
            ),
        )
    }

    override fun sendMessage(
        data: String,
        sn: String,
    ) {
        // The same data and sn are sent down both TCP paths. Either path is skipped silently when
        // its sender is null.
        val netMessage = TcpMessageBuilder.NetMessageBuilder(data).tcpAddress(serverTcpIpAddress)
            .tcpPort(serverITcpPort).build(sn)
        NetApi.getNetTcpSender()?.sendMessage(netMessage)

        val wifiMessage = TcpMessageBuilder.WifiMessageBuilder(data).tcpAddress(localhostTcpIpAddress)
            .tcpPort(localhostTcpPort).build(sn)
        NetApi.getWifiTcpSender()?.sendMessage(wifiMessage)
    }

    fun sendMessageToWifi(
        data: String,
        sn: String,
    ) {
        val message = TcpMessageBuilder.WifiMessageBuilder(data).tcpAddress(localhostTcpIpAddress)
            .tcpPort(localhostTcpPort).build(sn)
        NetApi.getWifiTcpSender()?.sendMessage(message)
    }

    fun sendMessageToServer(
        data: String,
        sn: String,
    ) {
        val message = TcpMessageBuilder.NetMessageBuilder(data).tcpAddress(serverTcpIpAddress)
            .tcpPort(serverITcpPort).build(sn)
        NetApi.getNetTcpSender()?.sendMessage(message)
    }

    /**
     * Runs three BLE steps in this order: query device info (cmd0), send network config with the
     * token and key (cmd1, on a retrying message), then query attribute 1 (cmd2).
     */
    override fun updateDeviceData() {
        reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd0()).run {
            NetApi.getBleSender()?.sendMessage(BleLockMessage(this, bleDevice, 0))
        }

        // BLE-only mode creates a fresh key. Otherwise the key is derived from the current
        // deviceKey.
        val iotKey =
            if (currentMode == DeviceNetType.BLE) {
                KeyUtils.createDeviceKey()
            } else {
                KeyUtils.createWifiBleDeviceKey(deviceKey)
            }

        reqCmdToBlePkg(
            getBleToDeviceSendConfigNetInfoCmd1Verify(
                Device.token,
                deviceKey = iotKey,
            ),
        ).run {
            NetApi.getBleSender()?.sendMessage(
                BleRetryMessage(this, bleDevice, 1, failCallback = {}, successCallback = {}),
            )
        }

        reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2("""{"attr":[1]}""")).run {
            NetApi.getBleSender()?.sendMessage(BleLockMessage(this, bleDevice, 3))
        }
    }

    /**
     * The local frame takes its inner sn from SnUtils by default, while the message itself is
     * built with sendSn. The server path wraps a cmd 5 frame built by getWifiCmdOrder in a
     * publish.
     */
    override fun sendOtaMessage(
        url: String,
        fsize: Int,
        sv: String,
    ) {
        super.sendOtaMessage(url, fsize, sv)
        val sendSn = System.currentTimeMillis().toString()

        NetApi.getWifiTcpSender()?.sendMessage(
            TcpMessageBuilder.WifiMessageBuilder(getWifiToDeviceOTAUpgradeCmd5(url, fsize, sv))
                .tcpPort(localhostTcpPort)
                .tcpAddress(localhostTcpIpAddress).build(sendSn),
        )

        NetApi.getNetTcpSender()?.sendMessage(
            TcpMessageBuilder.NetMessageBuilder(
                getToServerPublish(
                    getWifiCmdOrder(5, """{"url":"$url","fs":$fsize,"sv":"$sv"}"""),
                    sendSn,
                ),
            ).tcpPort(serverITcpPort).tcpAddress(serverTcpIpAddress).build(sendSn),
        )
    }

    /**
     * Calls wifiCmd directly, so an override of getWifiCmdOrder does not change this frame.
     */
    fun getWifiToDeviceOTAUpgradeCmd5(
        url: String,
        fsize: Int,
        sv: String,
        sn: String = SnUtils.getMilliSecondSn(),
    ) = wifiCmd(5, """{"url":"$url","fs":$fsize,"sv":"$sv"}""", sn)

    open fun getWifiToDeviceSearchDeviceInfoCmd0(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn(),
    ) = getWifiCmdOrder(0, msg, sn)

    open fun getWifiToDeviceSearchDeviceInfoCmd2(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn(),
    ) = getWifiCmdOrder(2, msg, sn)

    open fun getWifiToDeviceSetDevicePropertyCmd3(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn(),
    ) = getWifiCmdOrder(3, msg, sn)

    open fun getWifiToDeviceRestoreFactoryCmd4(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn(),
    ) = getWifiCmdOrder(4, msg, sn)

    open fun getWifiToDeviceDeviceDebugCmd9(
        msg: String,
        sn: String = SnUtils.getMilliSecondSn(),
    ) = getWifiCmdOrder(9, msg, sn)

    /**
     * Stores the BLE flag and then re-runs the online notification, which lets checkOnline pick up
     * the change.
     */
    override fun setCheckOnlineStatus(status: Int) {
        bleOnline = status
        handOnlineNotify()
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestory() {
        super.onDestory()
    }

    override fun refresh() {
        // Every pending mainHandler callback is dropped before new queries start.
        mainHandler.removeCallbacksAndMessages(null)
        this.apply {
            // The flag is cleared so the subscription to the server is re-sent.
            checkSubscribeServer = false
            sendSubscribeServer()
            sendSearchDeviceStatus()
            sendSearchDeviceStatusByGet()
            if (isNeedUseBleOption()) {
                // Notifications are disabled before the queries run.
                bleDevice?.let { it.setEnableNotify(false) }
                if (bleDevice?.isConnected == true) {
                    // An unconfigured device gets the full three-step BLE setup. A configured one
                    // only gets the attribute 1 query.
                    if (!isConfigSuccess) {
                        updateDeviceData()
                    } else {
                        reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2("""{"attr":[1]}""")).run {
                            NetApi.getBleSender()
                                ?.sendMessage(BleLockMessage(this, bleDevice, 3))
                        }
                    }
                }
            } else {
                // When BLE is not needed, the link for macAddress is dropped.
                BleHelper.disconnect(macAddress)
            }
        }
    }

    /**
     * BLE-only mode always returns true. Otherwise BLE must be enabled and the network path must
     * look unusable. Example: server flag 0 and local link down makes netOnline 0, so the result
     * is true. Server flag 1 makes netOnline 1, so the result is true only if the local link is
     * down and there is no internet.
     */
    fun isNeedUseBleOption(): Boolean {
        return if (currentMode == DeviceNetType.BLE) {
            true
        } else {
            bleIsEnable && (
                    (netOnline != 1) ||
                            ((checkLocalhostOnline == 0) &&
                            !NetStatusManager.isEnableToInternet)
                    )
        }
    }

}
