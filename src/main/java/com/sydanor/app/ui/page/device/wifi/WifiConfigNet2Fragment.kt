/*
 * Runs a Wi-Fi provisioning screen: a CountDownTimer ticks once a second for about two minutes,
 * broadcasting a UDP device search until a reply from the configuration address supplies did and
 * pid. After that, each tick sends the Wi-Fi credentials over TCP and asks the server for the
 * device's info. The UDP listener writes did, pid and compareTime, and the timer and server poll
 * read them. Success means the server's bindTimestamp differs from compareTime. These values and
 * wifiInfo survive recreation through onSaveInstanceState and onLazyLoad, and the back paths all
 * go through one confirmation dialog.
 */
package com.sydanor.app.ui.page.device.wifi

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CircleLoading3View
import com.sydanor.app.ui.page.alert.ConfigNetBackTipDialog
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.lan.tcp.TcpConstant
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Deprecated("")
@LayoutId(R.layout.fragment_wifi_config_net2)
class WifiConfigNet2Fragment : BaseVmFragment {


    /**
     * Device id from the broadcast reply; stays null until a matching reply arrives, and while it
     * or pid is null the timer only searches.
     */
    private var did: String? = null

    private var pid: String? = null

    @BindView(R.id.discovery_await)
    lateinit var uiAwait: ViewGroup

    @BindView(R.id.discovery_await_con)
    lateinit var uiAwaitCon: ViewGroup

    @BindView(R.id.discovery_device_success)
    lateinit var uiSuccess: ViewGroup

    @BindView(R.id.discovery_device_success_con)
    lateinit var uiSuccessCon: ViewGroup

    /**
     * Set by the WifiInfo constructor or restored in onLazyLoad; reading it before either has
     * happened throws UninitializedPropertyAccessException.
     */
    private lateinit var wifiInfo: WifiInfo

    /**
     * Bind timestamp of the device as known locally when the reply arrived; stays 0 if the device
     * is not in DeviceManage, so any non-zero server timestamp then counts as a change.
     */
    private var compareTime = 0

    private var tipDialog: ConfigNetBackTipDialog? = null


    /**
     * Time in milliseconds of the last TCP send reported as successful by the builder's
     * sendSuccess callback.
     */
    private var lastSendData = 0L


    /**
     * The no-arg constructor below is for system recreation, where wifiInfo comes from the saved
     * bundle instead.
     */
    constructor(wifiInfo: WifiInfo) : super() {
        this.wifiInfo = wifiInfo
    }

    constructor() : super()

    /**
     * did and pid are only written when non-null, so after a restore they read back as null and
     * the timer resumes searching.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("wifiInfo", wifiInfo.toJson())
        did?.let {
            outState.putString("did", did)
        }
        pid?.let {
            outState.putString("pid", pid)
        }
        outState.putInt("compareTime", compareTime)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Restored before the listener and timer start, since both read these fields.
        instanceState?.let { state ->
            wifiInfo = JSONObject.parseObject(state.getString("wifiInfo"))
                .toJavaObject(WifiInfo::class.java)
            did = state.getString("did")
            pid = state.getString("pid")
            compareTime = state.getInt("compareTime")
        }

        // The header back action uses the same confirmation dialog as the cancel button and the
        // system back key.
        setHeadCommonTvHeadEvent(null, null) { backCallback() }
        sendDeviceInfoBroadcast()

        // Bound to the fragment lifecycle; a reply without "msg", or whose ip is not the config
        // TCP address, is ignored.
        NetApi.wifiUdpServer.addBroadcastListener(lifecycle) { dataStr ->
            val data = JSON.parseObject(dataStr)
            val msg = data.getJSONObject("msg")
            msg?.let { j ->
                if (j.getString("ip") != TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS) {
                    return@addBroadcastListener
                }
                // Every matching reply overwrites did and pid, even with null; compareTime changes
                // only if both are set and the device is found locally.
                did = j.getString("did")
                pid = j.getString("pid")
                did?.let { did ->
                    pid?.let { pid ->
                        DeviceManage.findDeviceById(did)?.let { dev ->
                            compareTime = dev.bindTimestamp
                        }
                    }
                }
            }
        }

        // Started after the listener is registered, so no tick runs before replies can be
        // recorded.
        countDownTimer.start()
    }

    private fun sendDeviceInfoBroadcast() {
        NetApi.wifiUdpServer.startSearchDevices()
    }

    private fun sendConfigNetInfo() {
        // The same millisecond string goes into the command and into build(), tying the message to
        // its send result.
        val flag = System.currentTimeMillis().toString()

        val config = SingleWifiDevice()
        // Coordinates are truncated toward zero to whole degrees, e.g. 113.9 gives "113" and -22.5
        // gives "-22"; surrounding quotes are trimmed from the SSID, so "\"Home\"" becomes Home.
        val msg = config.getWifiToDeviceSendConfigNetInfoCmd1(
            AppParams.token,
            GPSUtils.longitude.toInt().toString(),
            GPSUtils.latitude.toInt().toString(),
            wifiInfo.ssid.trim('"'),
            wifiInfo.bssid,
            wifiInfo.pwd,
            flag,
            getConfigDomain()
        )
        val srcMsg = TcpMessageBuilder.WifiMessageBuilder(msg).tcpAddress(
            TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS
        ).tcpPort(TcpConstant.WIFI_CONFIG_NET_TCP_PORT).sendSuccess {
            lastSendData = System.currentTimeMillis()
            viewScope.launch(Dispatchers.Main) {

            }

        }.build(flag)

        // If no TCP sender is available nothing is sent on this tick, and the next tick tries
        // again.
        NetApi.getWifiTcpSender()?.sendMessage(srcMsg)
    }

    /**
     * Returns the first dot-separated label of the domain's host, e.g. host a.b.c gives a; the
     * host must contain a dot, or substring(0, -1) throws.
     */
    private fun getConfigDomain(): String {
        val host = URI.create(HttpConfig.DOHOME_DOMAIN).host
        return host.substring(0, host.indexOf("."))
    }

    /**
     * Decremented once per tick from 120, in step with the timer's tick count.
     */
    private var currentTickCount = 120

    /**
     * 120,000 ms total at 1,000 ms intervals, so roughly 120 ticks before onFinish.
     */
    private val countDownTimer: CountDownTimer = object : CountDownTimer(120 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            currentTickCount--
            if (did == null || pid == null) {
                // 未收到设备回复，继续广播搜索设备
                sendDeviceInfoBroadcast()
                return
            }
            //直接发送联网信息
            sendConfigNetInfo()
            requestDeviceIsReportServer(did!!)
        }

        override fun onFinish() {
            // On timeout fail() cancels the timer.
            fail()
        }
    }

    /**
     * The coroutine is tied to the fragment through rxLifeScope. A device counts as reported only
     * when the ids match and the bindTimestamp has moved. Example: with compareTime 1000, a server
     * value of 1000 leaves polling running, while 2000 calls success on the main thread.
     */
    private fun requestDeviceIsReportServer(deviceId: String) {
        rxLifeScope.launch({
            val deviceInfoPo = repository.getDviceInfo(deviceId).await()
            if (deviceInfoPo.deviceId == deviceId && deviceInfoPo.bindTimestamp != compareTime) {
                withContext(Dispatchers.Main) {
                    success(deviceInfoPo)
                }
            }
        }, onFinally = {

        })
    }

    /**
     * Cancelling stops further ticks, so no more searches, sends or polls.
     */
    private fun fail() {
        countDownTimer.cancel()
    }

    private fun success(deviceInfoPo: DeviceInfoPo) {
        countDownTimer.cancel()
    }

    /**
     * Cancelled here too, so ticks do not keep firing after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
    }


    @OnClick(R.id.discovery_cancel)
    fun onClickCancel() {
        backCallback()
    }

    override fun onBackPressed(): Boolean {
        backCallback()
        // Returning true consumes the back press, leaving the dialog to decide whether to leave.
        return true
    }

    /**
     * The dialog is created once and reused: its first callback finishes the host activity and its
     * second dismisses it. The isShowing check stops a second show while it is already open.
     */
    private fun backCallback() {
        if (tipDialog == null) {
            tipDialog = ConfigNetBackTipDialog(context, {
                activity?.finish()
            }, {
                tipDialog?.dismiss()
            })
        }
        if (!tipDialog!!.isShowing) {
            tipDialog!!.showPopupWindow()
        }
    }

    private fun updateAllProgress(progress: Int) {
        // Makes every await row's loader visible and sets the same progress on all of them.
        for (i in 0 until uiAwaitCon.childCount) {
            uiAwaitCon.getChildAt(i).findViewById<CircleLoading3View>(R.id.discovery_device_list_switch_load).apply {
                visibility = View.VISIBLE
                currentProgress = progress
            }
        }
    }

    /**
     * Each row is tagged with did so later tag lookups find it; name and icon are filled only when
     * the pid maps to a known model.
     */
    private fun addAwaitDeviceView(pid: String, did: String) {
        val item = LayoutInflater.from(context)
            .inflate(R.layout.item_config_net_list, uiAwaitCon, false)
        val type = item.findViewById<ImageView>(R.id.discovery_device_list_type)
        val icon = item.findViewById<ImageView>(R.id.discovery_device_list_icon)
        val name = item.findViewById<TextView>(R.id.discovery_device_list_name)
        val switch = item.findViewById<ImageView>(R.id.discovery_device_list_switch)
        item.findViewById<View>(R.id.discovery_device_list_switch_load_con).visibility = View.VISIBLE
        type.setImageResource(R.mipmap.app_dev_type_wifi)
        val deviceModel = DeviceModelManage.getDeviceModelByPid(pid)
        deviceModel?.let {
            name.text = deviceModel.deviceModelName
            GlideApp.with(this).load(deviceModel.icon).into(icon)
        }
        item.tag = did
        uiAwaitCon.addView(item)
        updataConVisible()
    }

    private fun updateItemWithErrorShow(did: String, error: String) {
        // The error tip of the item for did.
        uiAwaitCon.findViewWithTag<ViewGroup>(did).findViewById<TextView>(R.id.discovery_device_error_tip).apply {
            this.text = error
            visibility = View.VISIBLE
        }

        GlideApp.with(this).load(R.mipmap.scene_delete)
            .into(uiAwaitCon.findViewWithTag<ViewGroup>(did).findViewById<ImageView>(R.id.discovery_device_list_switch))
    }

    private fun removeAwaitDeviceView(did: String) {
        for (i in 0 until uiAwaitCon.childCount) {
            // The cast requires every await row's tag to be a String; only the first matching row
            // is removed.
            if (did == uiAwaitCon.getChildAt(i).tag as String) {
                uiAwaitCon.removeView(uiAwaitCon.getChildAt(i))
                updataConVisible()
                return
            }
        }
    }

    private fun addSuccessDeviceView(pid: String, did: String) {
        // Inflated with uiAwaitCon as the layout-params parent but added to uiSuccessCon; the
        // loader is hidden and the selected icon shown.
        val item = LayoutInflater.from(context)
            .inflate(R.layout.item_config_net_list, uiAwaitCon, false)
        val type = item.findViewById<ImageView>(R.id.discovery_device_list_type)
        val icon = item.findViewById<ImageView>(R.id.discovery_device_list_icon)
        val name = item.findViewById<TextView>(R.id.discovery_device_list_name)
        val switch = item.findViewById<ImageView>(R.id.discovery_device_list_switch)
        item.findViewById<View>(R.id.discovery_device_list_switch_load_con).visibility = View.GONE

        type.setImageResource(R.mipmap.app_dev_type_wifi)
        val deviceModel = DeviceModelManage.getDeviceModelByPid(pid)
        deviceModel?.let {
            name.text = deviceModel.deviceModelName
            GlideApp.with(this).load(deviceModel.icon).into(icon)
        }
        GlideApp.with(this).load(R.mipmap.ui4_selected).into(switch)
        item.tag = did
        uiSuccessCon.addView(item)
        updataConVisible()
    }

    /**
     * Shows each section only while it has rows. When the await list is empty, the header's right
     * text becomes the exit action.
     */
    private fun updataConVisible() {
        if (uiSuccessCon.childCount > 0) {
            uiSuccess.visibility = View.VISIBLE
        } else {
            uiSuccess.visibility = View.GONE
        }

        if (uiAwaitCon.childCount > 0) {
            uiAwait.visibility = View.VISIBLE
        } else {
            uiAwait.visibility = View.GONE
            view?.findViewById<TextView>(R.id.head_right_text)?.apply {
                text = getResString(R.string.app_text114)
                visibility = View.VISIBLE
                setOnClickListener {
                    // With exactly one success row that device is opened; with zero or several the
                    // user returns to MainActivity.
                    if (uiSuccessCon.childCount == 1) {
                        val viewId = uiSuccessCon.getChildAt(0).tag as String
                        val dev = DeviceManage.findDeviceById(viewId)
                        dev?.mpaas?.let {
                            it.open()
                        } ?: run {
                            showLoadingDialog()
                            // The device is not known locally, so the user device list is
                            // refreshed and the lookup repeated; if it is still missing, nothing
                            // opens.
                            mainVM.updateUserDeviceList(false) {
                                hideLoadingDialog()
                                DeviceManage.findDeviceById(viewId)?.mpaas?.open()
                            }
                        }
                    } else {
                        this@WifiConfigNet2Fragment.finishToActivity(MainActivity::class.java)
                    }
                }
            }

        }
    }

    /**
     * A null code gives the generic failure text, and an unlisted code returns the literal text
     * with its number, e.g. 500 gives "Unknow Status Code:500"; 236 shares its message with
     * 221–223.
     */
    private fun getFailTip(errorCode: Int?): String {
        return errorCode?.run {
            when (this) {
                222, 223, 221 -> {
                    getResString(R.string.app_text717)
                }
                236 -> {
                    getResString(R.string.app_text717)
                }
                237 -> {
                    getResString(R.string.app_text716)
                }
                238, 239 -> {
                    getResString(R.string.app_text715)
                }
                else -> {
                    "Unknow Status Code:" + errorCode
                }
            }
        } ?: getResString(R.string.config_net_fail_fragment_text2)
    }
}
