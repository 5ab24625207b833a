/*
 * A fragment that shows and sets the brightness of one BLE device or a BLE group through a seek
 * bar and two step buttons. onLazyLoad finds the device and loads the starting value. For a group,
 * that value comes from the property stored in the repository. For a single device, it registers
 * bleListenerBrightness and sends a query. Every user change goes through sendMessageToDevice,
 * which sends a property command and, for groups, stores the value. The shared field num holds the
 * brightness from 1 to 100 and drives the text and setButton icons; onPause and onResume remove
 * and re-add the listener.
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

@LayoutId(R.layout.fragment_ble_home_page_brightness)
class BleHomePageBrightnessFragment() : BaseVmFragment() {
    @BindView(R.id.sb_ble_seebar)
    lateinit var bleSeekBar: SeekBar

    @BindView(R.id.ble_text)
    lateinit var bletext: TextView

    @BindView(R.id.iv_ble_brightness_increase)
    lateinit var ivBleBrightnessIncrease: ImageView

    @BindView(R.id.iv_ble_brightness_reduce)
    lateinit var ivBleBrightnessReduce: ImageView

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so only a drag sends from
     * onProgressChanged and incoming device reports are ignored during a drag.
     */
    private var progressIsActivity = false
    /**
     * Current brightness as shown, normally 1..100, read and written by the buttons, the listener,
     * sendMessageToDevice and setButton.
     */
    private var num = 1
    /**
     * Time of the last send, compared with the clock to drop drag updates that come within 200 ms
     * of it.
     */
    private var lastSendCmdTime = 1L

    private lateinit var device: Device

    /**
     * The only place device is set directly; a fragment recreated through the no-argument
     * constructor gets its device back from the saved "deviceId" in onLazyLoad.
     */
    constructor(device: Device) : this() {
        this.device = device
    }

    /**
     * Reads instanceState before super runs so the else branch can put it back and still save the
     * id that has not yet been looked up.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::device.isInitialized) {
            outState.putString("deviceId", device.deviceId)
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            outState.putString("deviceId", restoredState?.getString("deviceId"))
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // A saved id that DeviceManage cannot find leaves device as the constructor set it.
        instanceState?.let {
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let { device = it }
        }

        if (device is BleGroupDevice) {
            var str = Repository.globalRepository.getGroupDeviceProperty(device.deviceId.toString())

            // stored brightness is ten times the bar value
            str.getString("4")?.let {
                // For example, a stored "500" shows as 50; the value is not clamped here, and a
                // string that is not a number throws.
                num = it.toInt() / 10
                bleSeekBar.progress = num
                bletext.text = num.toString()
            }
        } else {
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.BLE -> {
                        // The listener is tied to lifecycle and is added only when DeviceManage
                        // reports the device as BLE.
                        NetApi.addBleCmdResultListener(
                            lifecycle,
                            device.deviceId.toString(),
                            bleListenerBrightness
                        )
                    }

                    else -> {}
                }
            }

            if (device is SingleBleDevice) {
                val device = (device as SingleBleDevice)

                // Asks for attribute 0 with command 2; type 2 results are the ones
                // bleListenerBrightness reads to set the bar.
                NetApi.getBleSender()?.sendMessage(
                    BleLockMessage(
                        device.reqCmdToBlePkg(
                            device.getBleToDeviceSearchDeviceInfoCmd2(
                                "{\"attr\":[0]}"
                            )
                        ), device.bleDevice, 2
                    )
                )
            }
        }
        setButton()
        bleSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                bletext.text = i.toString()
                // Progress set in code (by the listener, the buttons or loading) only updates the
                // text, because progressIsActivity is false then.
                if (progressIsActivity) {
                    // limit how often commands are sent while dragging
                    if (System.currentTimeMillis() - lastSendCmdTime < 200) {
                        // Dropped moves are not lost at the end of a drag, since
                        // onStopTrackingTouch always sends the final progress.
                        return
                    }

                    sendMessageToDevice(seekBar, i)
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

    private fun sendMessageToDevice(seekBar: SeekBar, i: Int) {
        lastSendCmdTime = System.currentTimeMillis()
        // A bar at 0 is sent as 1, so the device is never set to zero: progress 0 gives num 1 and
        // "4":10.
        num = if (i <= 0) {
            1
        } else {
            i
        }
        bletext.text = num.toString()
        var newCmdAttrList = arrayListOf(1, 2, 4)
        var newCmd = JSONObject()
        newCmd.put("attr", newCmdAttrList)
        var cmdDataUpdate = JSONObject()
        // Attributes 1 and 2 go out with these fixed values on every change, next to brightness in
        // attribute 4.
        cmdDataUpdate.put("1", 255)
        cmdDataUpdate.put("2", 0)
        // Scaled by ten for the device: bar 37 is sent as 370.
        cmdDataUpdate.put("4", num * 10)
        newCmd.put("data", cmdDataUpdate)

        var cmdStr = newCmd.toString()

        if (device is BleGroupDevice) {
            (device as BleGroupDevice).groupDevices?.forEach {
                if (it is SingleBleDevice) {
                    sendDataToBle(
                        it,
                        it.getBleToDeviceSetDevicePropertyCmd3(cmdStr)
                    )
                }
            }

            // Read, change and write back, so other keys in the stored group property survive and
            // onLazyLoad shows this value next time.
            var modifyDevProperty = Repository.globalRepository.getGroupDeviceProperty(device.deviceId!!
            )
            modifyDevProperty.put("4", num * 10)
            Repository.globalRepository.setGroupDeviceProperty(device.deviceId.toString(),
                modifyDevProperty
            )

        } else {
            if (device is SingleBleDevice) {
                val device = (device as SingleBleDevice)

                NetApi.getBleSender()?.sendMessage(
                    BleLockMessage(
                        device.reqCmdToBlePkg(
                            device.getBleToDeviceSetDevicePropertyCmd3(cmdStr)
                        ), device.bleDevice, 3
                    )
                )
            }
        }

        setButton()
    }

    /**
     * Updates the UI from reports of type 2 or 10 by dividing property "4" by ten: 755 gives 75.5,
     * and num becomes 75. A value of 0 or below becomes 1, and num is kept within 1..100.
     */
    val bleListenerBrightness: (Int, BleCmdResult, device: Device) -> Unit =
        { type, cmd, device ->
            if ((type == 2 || type == 10) && !progressIsActivity) {
                (cmd as BleCmd2Or3Or10Result)?.let {
                    it?.propertys?.get("4")?.let {
                        var bright = it.toString().toDouble() / 10
                        if (bright <= 0) {
                            bright = 1.0
                        }
                        num = bright.toInt()

                        if (num > 100) {
                            num = 100
                        }

                        if (num <= 0) {
                            num = 1
                        }
                        bleSeekBar.progress = bright.toInt()
                        bletext.text = num.toString()
                    }
                }
            }
        }

    @PreventQuickOnClick(R.id.iv_ble_brightness_reduce)
    fun reduceOnClick() {
        // At the lower bound 1 nothing changes or is sent.
        if (num <= 1) {
            return
        }
        num--
        setButton()
        bletext.text = num.toString()
        // Setting progress here does not send, because no drag is active; the explicit
        // sendMessageToDevice below does.
        bleSeekBar.progress = num
        sendMessageToDevice(bleSeekBar, bleSeekBar.progress)
    }

    @PreventQuickOnClick(R.id.iv_ble_brightness_increase)
    fun increaseOnClick() {
        // At the upper bound 100 nothing changes or is sent.
        if (num >= 100) {
            return
        }
        num++
        setButton()
        bletext.text = num.toString()
        bleSeekBar.progress = num
        sendMessageToDevice(bleSeekBar, bleSeekBar.progress)
    }

    /** Set in onPause, which removes the listeners; onResume then adds them again. */
    private var listenersRemoved = false

    /**
     * Re-adds the listener only after onPause has removed it, and only for a BLE device.
     */
    override fun onResume() {
        super.onResume()
        // onLazyLoad adds the listeners only on the first resume; after a pause they come back here.
        if (listenersRemoved) {
            listenersRemoved = false
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.BLE -> {
                        NetApi.addBleCmdResultListener(lifecycle, device.deviceId.toString(), bleListenerBrightness)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Removes the brightness listener and sets the flag that makes onResume add it again.
     */
    override fun onPause() {
        super.onPause()
        listenersRemoved = true
        DeviceManage.findDeviceById(device.deviceId)?.let {
            NetApi.rmBleCmdResultListener(device.deviceId.toString(), bleListenerBrightness)
        }
    }

    /**
     * Each button shows one drawable at its bound (1 for reduce, 100 for increase) and another
     * inside the range. A num of 0 or above 100 leaves that button's icon as it was.
     */
    fun setButton() {
        if (num == 1) {
            ivBleBrightnessReduce.setImageDrawable(resources.getDrawable(R.mipmap.reduce))
        }
        if (1 < num) {
            ivBleBrightnessReduce.setImageDrawable(resources.getDrawable(R.mipmap.triangle_reduce))
        }
        if (num == 100) {
            ivBleBrightnessIncrease.setImageDrawable(resources.getDrawable(R.mipmap.increase))
        }
        if (num < 100) {
            ivBleBrightnessIncrease.setImageDrawable(resources.getDrawable(R.mipmap.triangle_increase))
        }
    }

    /**
     * Turns the command string into a packet for one group member; a null command string or a
     * missing BLE sender means nothing is sent.
     */
    private fun sendDataToBle(
        device: SingleBleDevice,
        bleData: String?,
        type: Int = 2
    ) {
        var bytes =
            bleData?.let {
                device.reqCmdToBlePkg(it)
            }

        if (bytes != null) {
            NetApi.getBleSender()?.let {
                it.sendMessage(BleLockMessage(bytes, device.bleDevice))
            }
        }
    }
}
