/*
 * Shows a 0–100 warm/cold level for one BLE device or a BLE group, and sends the level to it.
 * onLazyLoad finds the device, using a saved deviceId if there is one. For a group, it reads the
 * level from the cached property "3". For a single device, it registers bleListenerWarmAndCold and
 * asks the device for its info. Slider drags and the plus/minus buttons go through
 * sendMessageToDevice, which sends property "3" as level×10 and caches it for groups. onPause
 * removes the listener and onResume adds it again, and onSaveInstanceState keeps the deviceId
 * across re-creation.
 */
package com.sydanor.app.ui.page.homeDrawer.bleHeating

import android.os.Bundle
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import app.sydanor.app.R

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult

@LayoutId(R.layout.fragment_ble_home_heating_and_cooling)
class BleHomeHeatingAndCoolingFragment : BaseVmFragment {

    /**
     * Current level shown on the slider and text. It is stored and sent as level×10. The listener
     * clamps it to 1..100, while the buttons allow 0..100.
     */
    private var num = 0

    @BindView(R.id.sb_ble_brightness_seebar)
    lateinit var sbBleBrightnessSeebar: SeekBar

    @BindView(R.id.text_ble_warmAndCold)
    lateinit var textBleWarmAndCold: TextView

    @BindView(R.id.iv_ble_WarmAndCold_reduce)
    lateinit var ivBleWarmAndColdReduce: ImageView

    @BindView(R.id.iv_ble_WarmAndCold_increase)
    lateinit var ivBleWarmAndColdIncrease: ImageView

    /**
     * True only while the user's finger is on the slider. It stops device reports from moving the
     * slider and allows throttled sends in onProgressChanged.
     */
    private var progressIsActivity = false
    /**
     * Time in milliseconds of the last send. During a drag, changes are sent only when 200 ms have
     * passed since this time.
     */
    private var lastSendCmdTime: Long = 1

    private lateinit var device: Device

    /**
     * Used when the system re-creates the fragment; the device then comes from the saved deviceId
     * in onLazyLoad.
     */
    constructor() : super()

    constructor(device: Device) : super() {
        this.device = device
    }

    // Shows property "3" reported by the device (scaled down by 10) while the user is not dragging
    val bleListenerWarmAndCold =
        fun(cmd: Int, cmdResult: BleCmdResult, device: Device): Unit {
            // The cast below relies on this: only cmd 2 and 10 results are read as
            // BleCmd2Or3Or10Result.
            if (cmd != 2 && cmd != 10) {
                return
            }
            if (progressIsActivity) {
                return
            }
            cmdResult as BleCmd2Or3Or10Result
            val s = cmdResult.propertys?.get("3")?.toString()
            s?.toDouble()?.div(10)?.toInt()?.let {
                num = it

                if (it > 100) {
                    num = 100
                }
                if (num <= 0) {
                    num = 1
                }
                sbBleBrightnessSeebar.progress = num
                textBleWarmAndCold.text = num.toString()
            }

        }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read before super, which clears instanceState.
        val restoredState = instanceState
        val savedId = restoredState?.getString("deviceId")
        super.onSaveInstanceState(outState)
        // onLazyLoad has not found the device yet and still reads instanceState.
        if (!::device.isInitialized) instanceState = restoredState
        // The live device id wins. Otherwise the id restored earlier is written again, so it
        // survives repeated re-creation before onLazyLoad has run.
        if (::device.isInitialized) {
            outState.putString("deviceId", device.deviceId)
        } else {
            savedId?.let { outState.putString("deviceId", it) }
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        val s = instanceState
        if (s != null) {
            // A restored deviceId replaces any device passed to the constructor.
            val d = DeviceManage.findDeviceById(s.getString("deviceId"))
            if (d != null) {
                device = d
            }
        }
        // Without a device, the slider handlers and button icons are never set up.
        if (!::device.isInitialized) return
        when (device) {
            is BleGroupDevice -> {
                // The group cache holds level×10, for example "450" shows as 45. A non-integer
                // string throws from toInt.
                val g = Repository.globalRepository.getGroupDeviceProperty(device.deviceId.toString())
                g.getString("3")?.let {
                    num = it.toInt() / 10
                    sbBleBrightnessSeebar.progress = num
                    textBleWarmAndCold.text = num.toString()
                }
            }
            else -> {
                // The listener is registered only if DeviceManage knows the device and it is BLE.
                // Passing lifecycle ties the registration to this fragment.
                var dc = DeviceManage.findDeviceById(device.deviceId)
                if (dc != null) {
                    when (dc.deviceNetType) {
                        DeviceNetType.BLE -> {
                            NetApi.addBleCmdResultListener(
                                lifecycle,
                                device.deviceId.toString(),
                                bleListenerWarmAndCold
                            )
                        }
                        else -> {}
                    }

                }
                dc = device
                if (dc is SingleBleDevice) {
                    val sender = NetApi.getBleSender()
                    if (sender != null) {
                        // Requests attr 0 with cmd 2. A cmd 2 reply carrying property "3" is then
                        // shown by bleListenerWarmAndCold.
                        val req1: String = dc.getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[0]}")
                        val req = (device as SingleBleDevice).reqCmdToBlePkg(req1)
                        sender.sendMessage(
                            BleLockMessage(
                                req,
                                (device as SingleBleDevice).bleDevice, 2
                            )
                        )
                    }
                }
            }
        }

        setButton()
        sbBleBrightnessSeebar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Runs for programmatic changes too, such as those from the listener and the
                // buttons. Those never send, because progressIsActivity is false then.
                textBleWarmAndCold.text = progress.toString()
                if (progressIsActivity) {
                    val now = System.currentTimeMillis()
                    // Example: if the last send was at 1000, a change at 1150 is skipped and one
                    // at 1210 is sent. The final value is always sent by onStopTrackingTouch.
                    if (now - lastSendCmdTime >= 200) {
                        sendMessageToDevice(seekBar, progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = false
                sendMessageToDevice(seekBar, seekBar.progress)
            }
        })

    }

    /**
     * Sends the current level to the device or to every member of the group, then refreshes the
     * button icons.
     */
    private fun sendMessageToDevice(seekBar: SeekBar, progress: Int) {
        if (!::device.isInitialized) return
        lastSendCmdTime = System.currentTimeMillis()
        run { num = progress }
        textBleWarmAndCold.text = num.toString()
        val info = JSONObject().apply {
            // Sets attrs 1, 2 and 3: "1" is 255, "2" is 0 and "3" is level×10. For example, level
            // 45 sends "3" = 450.
            put("attr", listOf(1, 2, 3))
            put("data", JSONObject().apply {
                put("1", 255)
                put("2", 0)
                put("3", num * 10)
            })
        }.toString()
        when (device) {
            is BleGroupDevice -> {
                val group = device as BleGroupDevice
                // Each SingleBleDevice member gets the same payload. Other member types are
                // skipped, and a null member list sends nothing.
                group.groupDevices?.forEach {
                    if (it is SingleBleDevice) {
                        sendDataToBle(
                            it,
                            it.getBleToDeviceSetDevicePropertyCmd3(info)
                        )
                    }
                }
                // Caches the value so onLazyLoad can show it for this group next time. deviceId!!
                // throws if the id is null.
                Repository.globalRepository.getGroupDeviceProperty(group.deviceId!!).apply {
                    put("3", num * 10)
                    Repository.globalRepository.setGroupDeviceProperty(group.deviceId.toString(), this)
                }
            }
            else -> {
                val dc = device
                if (dc is SingleBleDevice) {
                    val sender = NetApi.getBleSender()
                    // With no BLE sender available, nothing is sent to the single device.
                    if (sender != null) {
                        val req1: String = dc.getBleToDeviceSetDevicePropertyCmd3(info)
                        val req = (device as SingleBleDevice).reqCmdToBlePkg(req1)

                        sender.sendMessage(
                            BleLockMessage(
                                req,
                                (device as SingleBleDevice).bleDevice, 3
                            )
                        )
                    }
                }
            }
        }
        setButton()
    }


    @PreventQuickOnClick(R.id.iv_ble_WarmAndCold_reduce)
    fun reduceOnClick() {
        // The lower bound is 0, below the 1 that the device listener enforces.
        if (num <= 0) {
            return
        }
        num -= 1
        setButton()
        textBleWarmAndCold.text = num.toString()
        // Setting progress triggers onProgressChanged. That updates the text only, because
        // progressIsActivity is false here.
        sbBleBrightnessSeebar.progress = num
        sendMessageToDevice(sbBleBrightnessSeebar, sbBleBrightnessSeebar.progress)
    }

    @PreventQuickOnClick(R.id.iv_ble_WarmAndCold_increase)
    fun increaseOnClick() {
        if (num >= 100) {
            return
        }
        num += 1
        setButton()
        textBleWarmAndCold.text = num.toString()
        sbBleBrightnessSeebar.progress = num
        sendMessageToDevice(sbBleBrightnessSeebar, sbBleBrightnessSeebar.progress)
    }

    /** Set in onPause, which removes the listeners; onResume then adds them again. */
    private var listenersRemoved = false

    override fun onResume() {
        super.onResume()
        // onLazyLoad adds the listeners only on the first resume; after a pause they come back here.
        if (listenersRemoved) {
            listenersRemoved = false
            // listenersRemoved is set only after onPause has checked that device is initialized,
            // so reading device here cannot hit an uninitialized lateinit.
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.BLE -> {
                        NetApi.addBleCmdResultListener(lifecycle, device.deviceId.toString(), bleListenerWarmAndCold)
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Returning before the flag is set keeps onResume from reading an uninitialized device.
        if (!::device.isInitialized) return
        listenersRemoved = true
        device.let {
            if (DeviceManage.findDeviceById(device.deviceId) != null) {
                NetApi.rmBleCmdResultListener(
                    device.deviceId.toString(),
                    bleListenerWarmAndCold
                )
            }
        }

    }

    /**
     * At 0 the reduce button shows the plain icon, and above 0 the triangle icon; at 100 the
     * increase button shows the plain icon, and below 100 the triangle icon. Values above 100 or
     * below 0 leave that button's icon unchanged.
     */
    fun setButton() {
        if (num == 0) {
            ivBleWarmAndColdReduce.setImageDrawable(resources.getDrawable(R.mipmap.reduce));
        }
        if (num > 0) {
            ivBleWarmAndColdReduce.setImageDrawable(resources.getDrawable(R.mipmap.triangle_reduce));
        }
        if (num == 100) {
            ivBleWarmAndColdIncrease.setImageDrawable(resources.getDrawable(R.mipmap.increase));
        }
        if (num < 100) {
            ivBleWarmAndColdIncrease.setImageDrawable(resources.getDrawable(R.mipmap.triangle_increase));
        }
    }

    /**
     * A null payload sends nothing. Unlike the direct single-device path, the BleLockMessage here
     * is built without a type argument.
     */
    private fun sendDataToBle(device: SingleBleDevice, bleDta: String?, type: Int = 2) {
        bleDta?.let {
            val req = (device as Device).reqCmdToBlePkg(bleDta)
            NetApi.getBleSender()?.sendMessage(BleLockMessage(req, device.bleDevice))
        }
    }
}
