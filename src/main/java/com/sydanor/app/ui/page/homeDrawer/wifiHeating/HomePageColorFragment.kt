/*
 * Shows an HSV color picker for one networked device or device group, keeps it in step with the
 * device's reported color, and sends the user's picks back. onLazyLoad resolves the device and
 * fills the picker from stored group properties, or asks a single device for its state and
 * registers two reply listeners that push the reported hue, saturation and value into the picker.
 * Picker changes reach onColorChanged, which throttles them into toRGB. toRGB converts the color
 * to HSV, builds a property message and sends it over both the server and the local TCP senders,
 * and for a group also stores it. onPause and onResume remove and re-add the listeners, and
 * isupdateCurrentColor gates sending across these phases.
 */
package com.sydanor.app.ui.page.homeDrawer.wifiHeating

import android.graphics.Color
import android.os.Bundle
import android.view.View
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.homeDrawer.colorView.ColorGradientView
import com.sydanor.app.ui.page.homeDrawer.colorView.OnColorChangedListener
import com.sydanor.app.ui.page.homeDrawer.colorView.Utils
import com.sydanor.net.api.NetApi
import com.sydanor.net.api.abs.sendMessage
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import java.util.Locale

@LayoutId(R.layout.fragment_home_page_color)
class HomePageColorFragment() : BaseVmFragment(), OnColorChangedListener {

    private lateinit var device: Device

    /**
     * Used when the caller already holds the device. The no-argument constructor leaves device
     * unset until onLazyLoad finds it by a saved id; until then onLazyLoad returns early and
     * onPause does nothing.
     */
    constructor(device: Device) : this() {
        this.device = device
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read before super, which clears instanceState; an unfound device keeps its saved id.
        val restoredState = instanceState
        val savedId = restoredState?.getString("deviceId")
        super.onSaveInstanceState(outState)
        // onLazyLoad has not found the device yet and still reads instanceState.
        if (!::device.isInitialized) instanceState = restoredState
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else savedId)
    }

    /**
     * Send gate for onColorChanged: -1 means the next callback is swallowed and raises it to 0,
     * and at 0 or above every callback is sent or queued. onLazyLoad, onPause and onDestroyView
     * set it to -1, while onResume after a pause sets it to 0.
     */
    var isupdateCurrentColor = -1

    @BindView(R.id.color_picker_panel)
    lateinit var uiColorGradientView: ColorGradientView
    override fun onLazyLoad() {
        super.onLazyLoad()
        isupdateCurrentColor = -1
        // A device found by the saved id replaces the one from the constructor; if the id is
        // missing or unknown, the constructor's device stays.
        instanceState?.let { DeviceManage.findDeviceById(it.getString("deviceId")) }?.let {
            device = it
        }
        if (!::device.isInitialized) return

        // Registered only after a device is known, so onColorChanged, which reads device through
        // toRGB, does not run against an unset device.
        uiColorGradientView.setOnColorChangedListener(this@HomePageColorFragment)
        // Groups take their color from the repository, which toRGB updates after each send, rather
        // than from a device reply.
        if (device is WifiGroupDevice) {
            val groupDeviceProperty =
                Repository.globalRepository.getGroupDeviceProperty(device.deviceId.toString())

            val v4 = groupDeviceProperty.getString("4")
            val v5 = groupDeviceProperty.getString("5")
            val v6 = groupDeviceProperty.getString("6")
            // If any of the three stored keys is absent, the picker keeps whatever color it
            // already shows.
            if (v4 != null && v5 != null && v6 != null) {
                // Android expects hue in degrees and saturation and value in 0..1, so "5" is used
                // as is and "6" and "4" are divided by 1000; stored "5"=120, "6"=500, "4"=1000
                // gives hsv [120, 0.5, 1.0], a light green.
                val hsv = floatArrayOf(v5.toFloat(), v6.toFloat()/1000F, v4.toFloat()/1000F)
                val colorHex = Utils.toHexString(Color.HSVToColor(hsv), false).uppercase(Locale.PRC)
                // The callback flag is left at its default true; if the view reports this change,
                // the call meets the -1 gate set above and is dropped rather than sent.
                setInitColor(Color.HSVToColor(hsv))
            }
        } else {
            DeviceManage.findDeviceById(device.deviceId)?.let {
                // Both network types get the same pair of listeners; any other type gets none and
                // will not see replies.
                when (it.deviceNetType) {
                    DeviceNetType.WIFI -> {
                        NetApi.addServerSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            serverColorListener
                        )
                        NetApi.addWifiDeviceSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            wifiColorListener
                        )

                    }

                    DeviceNetType.WIFI_BLE -> {
                        NetApi.addServerSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            serverColorListener
                        )
                        NetApi.addWifiDeviceSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            wifiColorListener
                        )
                    }

                    else -> {}
                }
            }
            // The request body is {"attr":[0]}. It goes to the server with command 2 and straight
            // to the device over local TCP, and the listeners below accept only replies whose cmd
            // is 2.
            val sendjson = JSONObject();
            val attlist = listOf(0)
            sendjson["attr"] = attlist
            val msg = sendjson.toString()


            if (device is SingleWifiDevice) {
                // A null sender skips that route silently, so the request may go out by one route,
                // both or neither.
                NetApi.netTcpSender?.sendMessage(
                    (device as SingleWifiDevice).getToServerPublish(2, msg),
                    (device as SingleWifiDevice).serverTcpIpAddress,
                    device.port
                )

                NetApi.wifiTcpSender?.sendMessage(
                    (device as SingleWifiDevice).getWifiToDeviceSearchDeviceInfoCmd2(msg),
                    (device as SingleWifiDevice).localhostTcpIpAddress,
                    (device as SingleWifiDevice).localhostTcpPort
                )
            }
            if (device is WifiBleDevice) {
                NetApi.netTcpSender?.sendMessage(
                    (device as WifiBleDevice).getToServerPublish(2, msg),
                    (device as WifiBleDevice).serverTcpIpAddress,
                    device.port
                )

                NetApi.wifiTcpSender?.sendMessage(
                    (device as WifiBleDevice).getWifiToDeviceSearchDeviceInfoCmd2(msg),
                    (device as WifiBleDevice).localhostTcpIpAddress,
                    (device as WifiBleDevice).localhostTcpPort
                )
            }
        }


    }

    /**
     * Server replies arrive as a map whose "message" entry is JSON text. A missing entry, a cmd
     * other than 2, or a missing msg, data or any of "4", "5", "6" leaves the picker unchanged.
     */
    val serverColorListener: (Map<String, String>, Device) -> Unit = { params: Map<String, String>, dev: Device ->
        params["message"]?.also {
            val json = JSONObject.parseObject(it)
            if (json.getIntValue("cmd") == 2) {
                json.getJSONObject("msg")?.also { msgJo ->
                    msgJo.getJSONObject("data")?.also { dataJo ->
                        val v4 = dataJo.getString("4")
                        val v5 = dataJo.getString("5")
                        val v6 = dataJo.getString("6")
                        if (v4 != null && v5 != null && v6 != null) {
                            val hsv = floatArrayOf(v5.toFloat(), v6.toFloat() / 1000F, v4.toFloat() / 1000F)
                            val colorHex = Utils.toHexString(Color.HSVToColor(hsv), false)
                                .uppercase(Locale.PRC)
                            // Passes false as the callback flag, unlike onLazyLoad's group path.
                            setInitColor(Color.HSVToColor(hsv), false)
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives replies from the device's local connection already parsed, and applies the same cmd
     * 2 checks and scaling as serverColorListener.
     */
    val wifiColorListener = fun(params: JSONObject, dev: Device) {
        if (params.getIntValue("cmd") == 2) {
            params.getJSONObject("msg")?.also { msgJo ->
                msgJo.getJSONObject("data")?.also { dataJo ->
                    val v4 = dataJo.getString("4")
                    val v5 = dataJo.getString("5")
                    val v6 = dataJo.getString("6")
                    if (v4 != null && v5 != null && v6 != null) {
                        val hsv = floatArrayOf(v5.toFloat(), v6.toFloat() / 1000F, v4.toFloat() / 1000F)
                        val colorHex = Utils.toHexString(Color.HSVToColor(hsv), false)
                            .uppercase(Locale.PRC)
                        setInitColor(Color.HSVToColor(hsv), false)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    private var lastSendTime: Long = 0
    private var pendingColor = 0
    /**
     * Reads pendingColor when it runs, so it sends the latest queued color, not the one present
     * when it was posted.
     */
    private val sendPendingColor = Runnable { updateCurrentColor(pendingColor) }
    private fun updateCurrentColor(color: Int) {

        // Sets the throttle start before sending; onColorChanged measures its 200 ms window from
        // here.
        lastSendTime = System.currentTimeMillis()
        val colorHex = Utils.toHexString(color, false).uppercase(Locale.PRC)

        toRGB("#$colorHex")
    }

    fun setInitColor(initColor: Int, isCallbackColorChanged: Boolean = true) {
        // The picker is given Utils.reverseColor of the color, not the color itself.
        val reverseColor = Utils.reverseColor(initColor)
        uiColorGradientView.setColor(reverseColor, true, isCallbackColorChanged)
    }

    /**
     * The first callback after a reset to -1 only arms sending and is dropped, so a color set on
     * the picker while loading is not echoed to the device. Later changes are sent at most once
     * per 200 ms; the last change inside that window is sent 200 ms later.
     */
    override fun onColorChanged(color: Int) {
        if (isupdateCurrentColor >= 0) {
            // Cancelling first keeps at most one delayed send pending.
            uiColorGradientView.removeCallbacks(sendPendingColor)
            //颜色改变回调
            if (System.currentTimeMillis() - lastSendTime > 200) {
                updateCurrentColor(color)
            } else {
                pendingColor = color
                uiColorGradientView.postDelayed(sendPendingColor, 200)
            }
        } else {
            isupdateCurrentColor++
        }
    }

    /** Set in onPause, which removes the listeners; onResume then adds them again. */
    private var listenersRemoved = false

    override fun onResume() {
        super.onResume()
        // onLazyLoad adds the listeners only on the first resume; after a pause they come back here.
        if (listenersRemoved) {
            listenersRemoved = false
            // Starts at 0 rather than -1, so the first pick after resuming is sent instead of
            // dropped.
            isupdateCurrentColor = 0
            // device is set here because listenersRemoved becomes true only after onPause's
            // initialization check.
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> {
                        NetApi.addServerSendMessageToClientListener(lifecycle, device.deviceId.toString(), serverColorListener)
                        NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, device.deviceId.toString(), wifiColorListener)
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (!::device.isInitialized) return
        listenersRemoved = true
        isupdateCurrentColor = -1
        // Listeners are removed only while the device still resolves by id.
        DeviceManage.findDeviceById(device.deviceId)?.also {
            NetApi.rmWifiDeviceSendMessageToClientListener(device.deviceId.toString(), wifiColorListener)
            NetApi.rmServerSendMessageToClientListener(device.deviceId.toString(), serverColorListener)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isupdateCurrentColor = -1
    }


    fun toRGB(hex: String) {
        // The hex is parsed as one integer and split into red, green and blue bytes by the masks
        // below.
        val color = hex.replace("#", "").toInt(16)
        val hsv = floatArrayOf(0F, 0F, 0F)  //定义HSV的数组
        // For "#FF8000", red 255, green 128 and blue 0 give hsv about [30.1, 1.0, 1.0]. After the
        // scaling and truncation below, these are sent as "4"=1000, "5"=30, "6"=1000.
        Color.RGBToHSV(
            (color and 0xFF0000) shr 16,
            (color and 0x00FF00) shr 8,
            (color and 0x0000FF),
            hsv
        )
        val msg = JSONObject()

        // The message lists the attribute keys it carries; "1" and "2" are sent with the same
        // fixed values on every pick.
        val attlist = listOf(1, 2, 4, 5, 6)
        msg["attr"] = attlist
        val data = JSONObject()

        data["1"] = 255
        data["2"] = 0
        // Inverse of the scaling in onLazyLoad and the listeners: value and saturation are
        // multiplied by 1000 and hue is kept in degrees, each truncated by toInt.
        data["4"] = (hsv[2] * 1000F).toInt()

        data["5"] = (hsv[0]).toInt()
        data["6"] = (hsv[1] * 1000F).toInt()
        msg["data"] = data;
        val msgx = msg.toString()

        if (device is WifiGroupDevice) {
            // A null member list sends nothing yet still updates the stored group color; members
            // of any other type are skipped.
            for (d in (device as WifiGroupDevice).groupDevices ?: emptyList()) {
                if (d is WifiBleDevice) {
                    NetApi.netTcpSender?.sendMessage(
                        d.getToServerPublish(3, msgx),
                        (d as WifiBleDevice).serverTcpIpAddress,
                        d.port
                    )

                    NetApi.wifiTcpSender?.sendMessage(
                        (d as WifiBleDevice).getWifiToDeviceSetDevicePropertyCmd3(msgx),
                        (d as WifiBleDevice).localhostTcpIpAddress,
                        (d as WifiBleDevice).localhostTcpPort
                    )
                    // continue keeps a member from being handled by the SingleWifiDevice branch as
                    // well.
                    continue
                }
                if (d is SingleWifiDevice) {
                    NetApi.netTcpSender?.sendMessage(
                        (d as SingleWifiDevice).getToServerPublish(3, msgx),
                        (d as SingleWifiDevice).serverTcpIpAddress,
                        d.port
                    )

                    NetApi.wifiTcpSender?.sendMessage(
                        (d as SingleWifiDevice).getWifiToDeviceSetDevicePropertyCmd3(msgx),
                        (d as SingleWifiDevice).localhostTcpIpAddress,
                        (d as SingleWifiDevice).localhostTcpPort
                    )
                    continue
                }
            }
            val globalRepository = Repository.globalRepository
            val groupDeviceProperty = globalRepository.getGroupDeviceProperty(device.deviceId!!)
            // map is the same object as groupDeviceProperty, so the writes below change what
            // setGroupDeviceProperty stores.
            val map: MutableMap<String, Any> = groupDeviceProperty
            map["4"] = (hsv[2] * 1000F).toInt()
            map["5"] = (hsv[0]).toInt()
            map["6"] = (hsv[1] * 1000F).toInt()

            // Saved under the same keys onLazyLoad reads, so reopening the group restores this
            // color.
            globalRepository.setGroupDeviceProperty(device.deviceId.toString(), groupDeviceProperty)

        } else {
            // A single device gets the same command 3 message on both routes; a device of neither
            // type gets nothing.
            device.also {
                if (it is SingleWifiDevice) {
                    NetApi.netTcpSender?.sendMessage(
                        (it as SingleWifiDevice).getToServerPublish(3, msgx),
                        (it as SingleWifiDevice).serverTcpIpAddress,
                        it.port
                    )

                    NetApi.wifiTcpSender?.sendMessage(
                        (it as SingleWifiDevice).getWifiToDeviceSetDevicePropertyCmd3(msgx),
                        (it as SingleWifiDevice).localhostTcpIpAddress,
                        (it as SingleWifiDevice).localhostTcpPort
                    )
                }
                if (it is WifiBleDevice) {
                    NetApi.netTcpSender?.sendMessage(
                        (it as WifiBleDevice).getToServerPublish(3, msgx),
                        (it as WifiBleDevice).serverTcpIpAddress,
                        it.port
                    )
                    NetApi.wifiTcpSender?.sendMessage(
                        (it as WifiBleDevice).getWifiToDeviceSetDevicePropertyCmd3(msgx),
                        (it as WifiBleDevice).localhostTcpIpAddress,
                        (it as WifiBleDevice).localhostTcpPort
                    )
                }


            }
        }
    }

}
