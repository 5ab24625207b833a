/*
 * Shows a color ring for one BLE device or a BLE group and keeps it in step with the device's hue,
 * saturation and brightness. onLazyLoad finds the device and shows its current color: a group's
 * color comes from the repository, while a single device is asked over BLE and answers through
 * bleListenerColour. When the user drags the ring, onColorChanged throttles the changes and hands
 * them to updateCurrentColor, which calls toRGB to send a property command to the device or to
 * each group member. isupdateCurrentColor and isbooble are shared flags that keep initial and
 * echoed colors apart from the user's own changes.
 */
package com.sydanor.app.ui.page.homeDrawer.bleHeating

import android.graphics.Color
import android.os.Bundle
import android.view.View

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.BleGroupDevice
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
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult

import java.util.Locale

@LayoutId(R.layout.fragment_ble_home_page_color)
class BleHomePageColorFragment : BaseVmFragment, OnColorChangedListener {

    @BindView(R.id.ble_color_picker_panel)
    lateinit var uiBleColorGradientView: ColorGradientView
    private lateinit var device: Device

    /**
     * Leaves device unset; onLazyLoad then looks the device up from the id saved in instanceState.
     */
    constructor() : super() {

    }

    constructor(device: Device) : super() {
        this.device = device
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Read before super, which clears instanceState; an unfound device keeps its saved id.
        val restoredState = instanceState
        val savedId = restoredState?.getString("deviceId")
        super.onSaveInstanceState(outState)
        // onLazyLoad has not found the device yet and still reads instanceState.
        if (!::device.isInitialized) instanceState = restoredState
        //保存Device Id
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else savedId)
    }



    /**
     * Starting at 0 means the first user change is always sent at once.
     */
    private var lastSendCmdTime: Long = 0 //上次发送指令的时间 用于限制色环控制时的发送频率



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        //直接从保存现场的Bundle中重新获取Device
        instanceState?.also {
            DeviceManage.findDeviceById(it.getString("deviceId"))?.also {
                device = it
            }
        }
        if (!::device.isInitialized) return

        // The -1 makes onColorChanged ignore one callback, raising the counter to 0; every later
        // change is sent.
        isupdateCurrentColor = -1

        uiBleColorGradientView.setOnColorChangedListener(this)

        if (device is BleGroupDevice) {
            //群组设备要取现场之前的数据

            val dps: JSONObject = Repository.globalRepository.getGroupDeviceProperty(device.deviceId.toString())
            // Stored values are strings: "5" is hue in degrees, while "4" and "6" are scaled to
            // 0..1000, matching what toRGB writes.
            val bright = dps.getString("4")
            val hue = dps.getString("5")
            val saturation = dps.getString("6")
            // If any of the three values is missing, the ring keeps its current color.
            if (hue != null && saturation != null && bright != null) {
                //hue 不除 saturation bright除以1000

                val hsv: FloatArray = floatArrayOf(hue.toFloat(), saturation.toFloat() / 1000.0f, bright.toFloat() / 1000.0f)
                val color = Color.HSVToColor(hsv)
                val colorHexString: String = Utils.toHexString(color, false).uppercase(Locale.PRC)
                setInitColor(color)
            }


        } else {
            //单控设备
            //此处查设备是不是蓝牙控制的  发送查询指令
            val device1 = DeviceManage.findDeviceById(device.deviceId)
            device1?.also { de1 ->
                val netType = de1.deviceNetType
                when (netType) {
                    DeviceNetType.BLE -> {
                        // The listener is tied to lifecycle and is added only when the device is
                        // controlled over BLE; the reply to the query below arrives there as type
                        // 2.
                        NetApi.addBleCmdResultListener(lifecycle, device.deviceId.toString(), bleListenerColour)
                    }
                    //其他网络控制模式 不管了
                    else -> {}
                }
            }

            if (device is SingleBleDevice) {

                // If no BLE sender is available, no query is sent and the ring keeps its default
                // color.
                NetApi.getBleSender()?.also {
                    val cmd2 = (device as SingleBleDevice).getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[0]}")
                    val sendCmd2ToBlePkg = device.reqCmdToBlePkg(cmd2)

                    it.sendMessage(BleLockMessage(sendCmd2ToBlePkg, (device as SingleBleDevice).getBleDevice(), 2))
                }

            }

        }


    }


    /**
     * The view gets Utils.reverseColor of the color, not the color itself.
     */
    fun setInitColor(initColor: Int) {
        //设置颜色盘的背景色
        uiBleColorGradientView.setColor(Utils.reverseColor(initColor))
    }


    /** Set in onPause, which removes the listeners; onResume then adds them again. */
    private var listenersRemoved = false

    override fun onResume() {
        super.onResume()
        // onLazyLoad adds the listeners only on the first resume; after a pause they come back here.
        if (listenersRemoved) {
            listenersRemoved = false
            // Set to 0, not -1, so no callback is skipped after resuming.
            isupdateCurrentColor = 0
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.BLE -> {
                        NetApi.addBleCmdResultListener(lifecycle, device.deviceId.toString(), bleListenerColour)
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
        // Until onResume runs again, color callbacks only move the counter toward 0 and send
        // nothing.
        isupdateCurrentColor = -1
        // The listener is removed only while DeviceManage still knows the device.
        if (DeviceManage.findDeviceById(device.deviceId) != null) {
            NetApi.rmBleCmdResultListener(device.deviceId.toString(), bleListenerColour)
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        isupdateCurrentColor = -1
    }

    private fun updateCurrentColor(color: Int) {
        // Records the send time that onColorChanged compares against its 200 ms window.
        lastSendCmdTime = System.currentTimeMillis()
        val colorHexString: String = Utils.toHexString(color, false).uppercase(Locale.PRC)
        // Once set, reported colors no longer move the color ring under the user's finger; the next
        // report sets it back to false.
        isbooble = true
        // The color is sent as "#RRGGBB" text, and toRGB parses it back into channels.
        toRGB("#${colorHexString}")
    }

    //蓝牙指令结果回调 收到设备上报的颜色属性后刷新色环
    val bleListenerColour = fun(type: Int, result: BleCmdResult, device: Device) {
        // Only types 2 and 10 carry properties; every other type is ignored.
        when (type) {
            2, 10 -> {
                var result = result as BleCmd2Or3Or10Result

                result.propertys
                val bright = result.propertys?.get("4")?.toString()
                val hue = result.propertys?.get("5")?.toString()// 0-360
                val saturation = result.propertys?.get("6")?.toString()
                val water = (result.propertys?.get("1")).toString()

                //数值转换类
                if (bright == null || hue == null || saturation == null) {
                    // This early return also leaves isbooble set, so the next complete report is
                    // skipped instead.
                    return
                }
                val hsv: FloatArray = floatArrayOf(hue.toFloat(), saturation.toFloat() / 1000.0f, bright.toFloat() / 1000.0f)
                val color = Color.HSVToColor(hsv)
                val colorHexString: String = Utils.toHexString(color, false).uppercase(Locale.PRC)
                // The first complete report after a send is taken as the echo of the user's own
                // change. It only clears the flag, so the ring does not jump back while the user
                // is still dragging.
                if (!isbooble) {
                    //此处未通过 handler 刷新
                    setInitColor(color)
                } else {
                    isbooble = false
                }
            }
        }
    }

    /**
     * Counts up from -1 to 0; while it is below 0, each callback is skipped and raises it by one.
     */
    var isupdateCurrentColor = -1 //小于0时忽略一次色环回调 用来区分初始化设置颜色和用户操作
    var isbooble:Boolean=false

    private var pendingColor = 0
    /**
     * pendingColor is read only when the runnable runs, so the newest stored color is the one
     * sent.
     */
    private val sendPendingColor = Runnable { updateCurrentColor(pendingColor) }

    override fun onColorChanged(color: Int) {

        if (isupdateCurrentColor >= 0) {
            // Each new change cancels the delayed send, so a burst of changes ends in one send of
            // its last color.
            uiBleColorGradientView.removeCallbacks(sendPendingColor)
            //如果距上次发送指令已经超过200毫秒 则再次发送
            if (System.currentTimeMillis() - lastSendCmdTime > 200) {
                updateCurrentColor(color)
            } else {
                pendingColor = color
                uiBleColorGradientView.postDelayed(sendPendingColor, 200)
            }
        } else {
            isupdateCurrentColor += 1
        }
    }

    fun toRGB(hex: String) {
        // The masks and shifts below keep only the low 24 bits, so any alpha digits are ignored.
        val c: Int = hex.replace("#", "").toInt(16)
        val hsv: FloatArray = floatArrayOf(0f, 0f, 0f)
        val red = ((c and 0xff0000) shr 16)
        val green = ((c and 0x00ff00) shr 8);
        val blue = ((c and 0x0000ff));

        Color.RGBToHSV(red, green, blue, hsv)


        // Keys 4, 5 and 6 carry the color; the values given for keys 1 and 2 are fixed.
        val postLan: List<Int> = listOf(1, 2, 4, 5, 6)
        val cmd3DataAttr = JSONObject();
        cmd3DataAttr.put("attr", postLan);
        val cmd3DataData = JSONObject();
        cmd3DataData.put("1", 255)
        cmd3DataData.put("2", 0)
        //4 亮度 5 色相 6 饱和度
        cmd3DataData.put("4", (hsv[2] * 1000).toInt())
        // Hue is sent unscaled, in degrees, and truncated to an int.
        cmd3DataData.put("5", (hsv[0]).toInt())
        cmd3DataData.put("6", (hsv[1] * 1000).toInt())
        cmd3DataAttr.put("data", cmd3DataData)

        val cmd3 = cmd3DataAttr.toString()
        // A group sends to each SingleBleDevice member and stores the new values, so that
        // onLazyLoad can show them the next time.
        if (device is BleGroupDevice) {
            (device as BleGroupDevice).groupDevices?.also {
                it.forEach {
                    if (it is SingleBleDevice) {
                        sendDataToBle(it, it.getBleToDeviceSetDevicePropertyCmd3(cmd3))
                    }
                    //更新群组保存的属性 重新获取已存数据
                    val globalRepository = Repository.globalRepository
                    // The !! throws if the group has no deviceId.
                    val dps: JSONObject = globalRepository.getGroupDeviceProperty(device.deviceId!!)
                    dps.put("4", (hsv[2] * 1000).toInt())
                    dps.put("5", (hsv[0]).toInt())
                    dps.put("6", (hsv[1] * 1000).toInt())
                    globalRepository.setGroupDeviceProperty(device.deviceId.toString(), dps)
                }
            }

        } else {
            if (device is SingleBleDevice) {
                NetApi.getBleSender()?.also {
                    val sendCmd3ToBlePkg = device.reqCmdToBlePkg((device as SingleBleDevice).getBleToDeviceSetDevicePropertyCmd3(cmd3))
                    // A single device gets the command directly; devices of any other type are
                    // sent nothing.
                    it.sendMessage(BleLockMessage(sendCmd3ToBlePkg, (device as SingleBleDevice).getBleDevice(),3))
                }
            }
        }

    }


    /**
     * Wraps bleData into a BLE package and sends it; null data or a missing sender sends nothing.
     */
    private fun sendDataToBle(device: SingleBleDevice, bleData: String?, type: Int = 2) {
        bleData?.also {
            val sendCmd2ToBlePkg = device.reqCmdToBlePkg(it)
            NetApi.getBleSender()?.also {
                it.sendMessage(BleLockMessage(sendCmd2ToBlePkg, device.getBleDevice()))
            }
        }
    }
}
