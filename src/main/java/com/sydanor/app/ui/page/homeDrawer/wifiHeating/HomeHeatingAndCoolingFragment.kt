/*
 * A fragment that shows one device value from 0 to 100 on a seek bar with minus and plus buttons,
 * and sends changes to a Wi-Fi device or a group of them. onLazyLoad resolves the device, from the
 * constructor or from an id saved in instance state. A group's value is then read from the local
 * Repository; a single device gets two reply listeners and a query sent over both the server and
 * the local TCP channel. Every user change goes through sendMessageToDevice, which sends the value
 * as key "3" times ten. Replies with cmd 2 update num, the seek bar and the text unless the user
 * is dragging; the listeners are removed in onPause and added again in onResume.
 */
package com.sydanor.app.ui.page.homeDrawer.wifiHeating

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.net.api.NetApi
import com.sydanor.net.api.abs.sendMessage
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice

@LayoutId(R.layout.fragment_home_heating_and_cooling)
class HomeHeatingAndCoolingFragment : BaseVmFragment {

    @BindView(R.id.sb_brightness_seebar)
    lateinit var seekBar: SeekBar

    @BindView(R.id.iv_WarmAndCold_reduce)
    lateinit var ivWarmAndColdReduce: ImageView

    @BindView(R.id.iv_WarmAndCold_increase)
    lateinit var ivWarmAndColdIncrease: ImageView

    @BindView(R.id.text_warmAndCold)
    lateinit var text: TextView

    /**
     * Time of the last send, set by every sendMessageToDevice call, used for the 200 ms drag
     * throttle in onProgressChanged.
     */
    private var lastSendTime = 0L

    /**
     * True only while the user's finger is on the seek bar; progress changes then cause throttled
     * sends, and incoming reports are ignored so they do not move the thumb under the finger.
     */
    @JvmField
    var progressIsActivity = false
    /**
     * The value on screen and shared by all methods; the buttons keep it within 0..100, the reply
     * listeners clamp reports to 1..100, and setButton picks icons from it.
     */
    @JvmField
    var num = 0

    /**
     * Set by the second constructor or restored in onLazyLoad; with the no-arg constructor it may
     * stay unset, so most methods check isInitialized first.
     */
    private lateinit var device: Device

    constructor() : super()

    constructor(device: Device) : super() {
        this.device = device
    }


    /**
     * Keeps the device id in the saved state so a recreated fragment can find the device again in
     * onLazyLoad.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Read before super, which clears instanceState.
        val restoredState = instanceState
        val savedId = restoredState?.getString("deviceId")
        super.onSaveInstanceState(outState)
        // onLazyLoad has not found the device yet and still reads instanceState.
        if (!::device.isInitialized) instanceState = restoredState
        if (this::device.isInitialized) {
            outState.putString("deviceId", device.deviceId)
        } else {
            // When the device was never resolved, the id from the earlier saved state is carried
            // on, so it survives a second recreation before lazy load has run.
            savedId?.let { outState.putString("deviceId", it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // Restore the device after the fragment was recreated
        instanceState?.let {
            // If the id is no longer known to DeviceManage, device keeps whatever it held before.
            // On a recreated fragment it stays unset, and loading stops here.
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let {
                device = it
            }
        }
        // Without a device no listeners, query or seek bar handlers are set up, so the controls
        // stay inert.
        if (!this::device.isInitialized) return

        if (device is WifiGroupDevice) {

            // Groups show the last value stored locally; the device reports "3" scaled by 10
            Repository.globalRepository.getGroupDeviceProperty((device as WifiGroupDevice).deviceId.toString()).getString("3")?.let {
                num = (it.toDouble() / 10).toInt()
                seekBar.progress = num
                text.setText(num.toString())
            }
        } else {
            // Listeners are added only for the WIFI and WIFI_BLE net types, but the query below is
            // still sent by device class whatever the net type.
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> {
                        NetApi.addServerSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            serverAndCoolingListener
                        )

                        NetApi.addWifiDeviceSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            wifiAndCoolingListener
                        )
                    }
                    else -> {}
                }
            }

            // Query the current device state
            val jSONObject = JSONObject().apply {
                // Asks for the current state; the answer arrives through the two listeners as a
                // cmd 2 message.
                put("attr", listOf(0))
            }.toString()
            // Each device is queried over the server channel and the local one; a null sender
            // skips that channel.
            if (device is SingleWifiDevice) {
                NetApi.getNetTcpSender()
                    ?.sendMessage(
                        (device as SingleWifiDevice).getToServerPublish(2, jSONObject),
                        (device as SingleWifiDevice).serverTcpIpAddress,
                        (device as SingleWifiDevice).port
                    )

                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as SingleWifiDevice).getWifiToDeviceSearchDeviceInfoCmd2(
                        jSONObject
                    ),
                    (device as SingleWifiDevice).localhostTcpIpAddress,
                    (device as SingleWifiDevice).localhostTcpPort
                )

            }
            if (device is WifiBleDevice) {
                NetApi.getNetTcpSender()
                    ?.sendMessage(
                        (device as WifiBleDevice).getToServerPublish(2, jSONObject),
                        (device as WifiBleDevice).serverTcpIpAddress,
                        (device as WifiBleDevice).port
                    )

                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as WifiBleDevice).getWifiToDeviceSearchDeviceInfoCmd2(
                        jSONObject
                    ),
                    (device as WifiBleDevice).localhostTcpIpAddress,
                    (device as WifiBleDevice).localhostTcpPort
                )
            }
        }

        // Sets the icons from num as it is now; for a single device num changes only when a reply
        // arrives.
        setButton()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Runs for every change, including those made by the buttons and listeners, so the
                // text always matches the bar.
                text.setText(progress.toString())
                // While dragging, send at most every 200 ms
                if (progressIsActivity) {
                    // Example: with the last send at t=1000, a change at t=1150 is not sent but
                    // one at t=1200 is; the final position is sent by onStopTrackingTouch anyway.
                    if (System.currentTimeMillis() - lastSendTime >= 200) {
                        sendMessageToDevice(seekBar, progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = false
                // Always sends the resting position, however recently the last throttled send went
                // out.
                sendMessageToDevice(seekBar, seekBar.progress)
            }
        })
    }

    /**
     * Sets num to the given progress and sends a set command; for num 45 the payload is
     * {"attr":[1,2,3],"data":{"1":255,"2":0,"3":450}}, each target receiving it on both channels.
     */
    private fun sendMessageToDevice(
        seekBar: SeekBar,
        progress: Int
    ) {
        if (!this::device.isInitialized) return
        lastSendTime = System.currentTimeMillis()
        num = progress
        text.setText(num.toString())
        val jSONObject = JSONObject().apply {
            put("attr", listOf<Int>(1, 2, 3))
            put("data", JSONObject().apply {
                put("1", 255)
                put("2", 0)
                put("3", num * 10)
            })
        }.toString()


        // For a group only members that are WifiBleDevice or SingleWifiDevice are sent to; others
        // are skipped, and a null member list sends nothing while the value is still stored.
        if (device is WifiGroupDevice) {
            (device as WifiGroupDevice).groupDevices?.forEach {

                if (it is WifiBleDevice) {
                    NetApi.getNetTcpSender()
                        ?.sendMessage(
                            it.getToServerPublish(3, jSONObject),
                            it.serverTcpIpAddress,
                            it.port
                        )

                    NetApi.getWifiTcpSender()?.sendMessage(
                        it.getWifiToDeviceSetDevicePropertyCmd3(jSONObject),
                        it.localhostTcpIpAddress,
                        it.localhostTcpPort
                    )
                } else if (it is SingleWifiDevice) {
                    NetApi.getNetTcpSender()
                        ?.sendMessage(
                            it.getToServerPublish(3, jSONObject),
                            it.serverTcpIpAddress,
                            it.port
                        )

                    NetApi.getWifiTcpSender()?.sendMessage(
                        it.getWifiToDeviceSetDevicePropertyCmd3(jSONObject),
                        it.localhostTcpIpAddress,
                        it.localhostTcpPort
                    )
                }
            }
            // Remember the group's value locally
            (device as WifiGroupDevice).deviceId!!.let {
                // The object read for the group is changed in place and written back, so any other
                // keys in it are kept; the value is stored under "3" times ten, the same form
                // onLazyLoad reads. deviceId!! throws if the id is null.
                Repository.globalRepository.getGroupDeviceProperty(it
                )
            }.let {
                it.put("3", num * 10)
                Repository.globalRepository.setGroupDeviceProperty((device as WifiGroupDevice).deviceId.toString(),
                    it
                )
            }
        } else {
            if (device is SingleWifiDevice) {
                NetApi.getNetTcpSender()
                    ?.sendMessage(
                        (device as SingleWifiDevice).getToServerPublish(3, jSONObject),
                        (device as SingleWifiDevice).serverTcpIpAddress,
                        (device as SingleWifiDevice).port
                    )

                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as SingleWifiDevice).getWifiToDeviceSetDevicePropertyCmd3(jSONObject),
                    (device as SingleWifiDevice).localhostTcpIpAddress,
                    (device as SingleWifiDevice).localhostTcpPort
                )
            }

            if (device is WifiBleDevice) {
                NetApi.getNetTcpSender()
                    ?.sendMessage(
                        (device as WifiBleDevice).getToServerPublish(3, jSONObject),
                        (device as WifiBleDevice).serverTcpIpAddress,
                        (device as WifiBleDevice).port
                    )

                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as WifiBleDevice).getWifiToDeviceSetDevicePropertyCmd3(jSONObject),
                    (device as WifiBleDevice).localhostTcpIpAddress,
                    (device as WifiBleDevice).localhostTcpPort
                )
            }
        }
        // Refreshes the icons, as num may have reached 0 or 100 from a drag.
        setButton()

    }

    /**
     * Steps the value down by one: num 1 becomes 0, the bar moves to 0 and 0 is sent to the
     * device.
     */
    @PreventQuickOnClick(R.id.iv_WarmAndCold_reduce)
    fun reduceOnClick() {
        // At 0 nothing is sent.
        if (num <= 0) {
            return
        }
        num--
        text.setText(num.toString())
        seekBar.progress = num
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton()
    }


    @PreventQuickOnClick(R.id.iv_WarmAndCold_increase)
    fun increaseOnClick() {
        // At 100 nothing is sent; otherwise num steps up by one and is sent like in reduceOnClick.
        if (num >= 100) {
            return
        }
        num++
        text.setText(num.toString())
        seekBar.progress = num
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton()
    }


    /**
     * Picks icons for the two buttons: the reduce icon differs at 0 from above 0, the increase
     * icon differs at 100 from below 100. A value outside 0..100 leaves that button's icon
     * unchanged.
     */
    fun setButton() {
        if (num == 0) {
            ivWarmAndColdReduce.setImageDrawable(resources.getDrawable(R.mipmap.reduce))
        }
        if (num > 0) {
            ivWarmAndColdReduce.setImageDrawable(resources.getDrawable(R.mipmap.triangle_reduce))
        }
        if (num == 100) {
            ivWarmAndColdIncrease.setImageDrawable(resources.getDrawable(R.mipmap.increase))
        }
        if (num < 100) {
            ivWarmAndColdIncrease.setImageDrawable(resources.getDrawable(R.mipmap.triangle_increase))
        }

    }

    /**
     * Handles replies from the local channel, in the form {"cmd":2,"msg":{"data":{"3":"..."}}};
     * other cmd values, and messages without msg or data, are ignored.
     */
    val wifiAndCoolingListener: (JSONObject, Device) -> Unit = { it, dev ->

        if (!progressIsActivity) {
            if (it.getJSONObject("msg") != null) {
                val jSONObject = it.getJSONObject("msg")
                if (jSONObject.getJSONObject("data") != null) {
                    val `object` = jSONObject.getJSONObject("data")
                    val cmd = it.getIntValue("cmd")
                    if (cmd == 2) {
                        val value = `object`.getString("3")
                        // Integer division and clamping: "455" gives 45, "5" gives 0 and becomes
                        // 1, "1200" gives 120 and becomes 100. A non-integer string makes parseInt
                        // throw.
                        num = (Integer.parseInt(value)) / 10
                        if (num > 100) {
                            num = 100
                        }
                        if (num <= 0) {
                            num = 1
                        }
                        // Checks the drag flag again before touching the bar, the same check as
                        // the outer one.
                        if (!progressIsActivity) {
                            seekBar.progress = num
                            text.setText(num.toString())
                        }
                        setButton()
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the server channel, where the JSON arrives as a string under the
     * "message" key and is parsed with fastjson before the same cmd 2 and "3" handling.
     */
    val serverAndCoolingListener: (Map<String, String>, Device) -> Unit = { map, dev ->
        if (!progressIsActivity) {
            if (map.get("message") != null) {
                map.get("message")?.let {
                    com.alibaba.fastjson.JSONObject.parseObject(it).apply {
                        if (getJSONObject("msg") != null) {
                            val jSONObject1 = getJSONObject("msg")
                            if (jSONObject1.getJSONObject("data") != null) {
                                val jSONObject2 = jSONObject1.getJSONObject("data")
                                val cmd = getIntValue("cmd")
                                if (cmd == 2) {
                                    val value = jSONObject2.getString("3")
                                    // Clamped as in wifiAndCoolingListener; the other order of the
                                    // two checks gives the same result, for example "5" gives 1
                                    // and "1200" gives 100.
                                    num = (Integer.parseInt(value)) / 10
                                    if (num <= 0) {
                                        num = 1
                                    }
                                    if (num > 100) {
                                        num = 100
                                    }
                                    seekBar.progress = num
                                    text.setText(num.toString())
                                    setButton()
                                }
                            }
                        }
                    }
                }
            }


        }
    }


    /**
     * The listeners are removed on every pause and added again in onResume.
     */
    private var listenersRemoved = false

    /**
     * listenersRemoved is set only by onPause after it has checked that device is set, so device
     * can be read here without a check.
     */
    override fun onResume() {
        super.onResume()
        // onLazyLoad adds the listeners only on the first resume; after a pause they come back here.
        if (listenersRemoved) {
            listenersRemoved = false
            // Listeners come back only if DeviceManage still knows the device and its net type is
            // WIFI or WIFI_BLE.
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> {
                        NetApi.addServerSendMessageToClientListener(lifecycle, device.deviceId.toString(), serverAndCoolingListener)
                        NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, device.deviceId.toString(), wifiAndCoolingListener)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Without a device there is nothing to remove, and listenersRemoved stays false, so onResume
     * does nothing either.
     */
    override fun onPause() {
        super.onPause()
        if (!this::device.isInitialized) return
        // Set before the lookup below, so onResume tries to add the listeners again even when
        // removal was skipped here.
        listenersRemoved = true
        device.let {
            DeviceManage.findDeviceById(device.deviceId)?.let {
                // Removal happens only when DeviceManage still finds the device; otherwise the
                // listeners remain and rely on the lifecycle they were added with.
                NetApi.rmWifiDeviceSendMessageToClientListener(
                    device.deviceId.toString(),
                    wifiAndCoolingListener
                )
                NetApi.rmServerSendMessageToClientListener(
                    device.deviceId.toString(),
                    serverAndCoolingListener
                )
            }
        }
    }
}
