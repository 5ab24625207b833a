/*
 * Runs a two-minute Wi-Fi provisioning flow for one device. It first asks the UDP server to search
 * for devices until a reply from the config-net TCP address supplies did and pid. It then resends
 * the Wi-Fi credentials over TCP on every tick until the device answers with res 0, and polls the
 * server until the device's bind timestamp differs from the one recorded at discovery. A
 * one-second CountDownTimer drives every resend and poll, and three LiveData flags light up the
 * step checkmarks. Success opens the success page, and reaching zero opens the failure page;
 * progress is saved to the Bundle and restored in onLazyLoad.
 */
package com.sydanor.app.ui.page.device.wifi

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.app.lib.utils.setFakeBoldText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.CircleLoading2View
import com.sydanor.app.ui.page.alert.ConfigNetBackTipDialog
import com.sydanor.app.ui.page.device.ConfigNetSuccessFragment
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.BuildConfig
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.getResColor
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

@LayoutId(R.layout.fragment_wifi_config_net)
class WifiConfigNetFragment() : BaseFragment() {

    private lateinit var wifiInfo: WifiInfo

    /**
     * Used for a fresh start; after recreation the no-arg constructor runs and wifiInfo is
     * restored from instanceState in onLazyLoad instead.
     */
    constructor(wifiInfo: WifiInfo) : this() {
        this.wifiInfo = wifiInfo
    }

    /**
     * Baseline bind timestamp of the device, taken from DeviceManage at discovery and otherwise
     * left at 0 or its restored value; the server record must differ from it to count as success.
     */
    private var compareTime = 0
    @BindView(R.id.config_loading)
    lateinit var uiConfigLoading: CircleLoading2View

    @BindView(R.id.discovery_device_down_tv)
    lateinit var uiDownTv: TextView

    @BindView(R.id.config_tip_tv)
    lateinit var uiConfigTip: TextView

    private var tipDialog: ConfigNetBackTipDialog? = null
    private var did: String? = null
    private var pid: String? = null

    /**
     * Becomes true once the device acknowledges with res 0, which stops further credential sends
     * on later ticks.
     */
    private var isAcceptConfigNetData = false

    @BindView(R.id.discovery_device_send_data_check)
    lateinit var uiSendDataCheck : ImageView
    @BindView(R.id.discovery_device_init_check)
    lateinit var uiInitCheck : ImageView
    @BindView(R.id.discovery_device_finish_check)
    lateinit var uiFinishCheck : ImageView
    @BindView(R.id.discovery_device_send_data_tv)
    lateinit var uiSendDataTv : TextView
    @BindView(R.id.discovery_device_init_tv)
    lateinit var uiInitTv : TextView
    @BindView(R.id.discovery_device_finish_tv)
    lateinit var uiFinishTv : TextView

    /**
     * Step flags for sent, initialised and finished; initObverse resets them to false and binds
     * them to the views.
     */
    val sendDataLiveData = MutableLiveData<Boolean>()
    val initLiveData = MutableLiveData<Boolean>()
    val finishLiveData = MutableLiveData<Boolean>()

    private var lastSendData = 0L

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("wifiInfo", wifiInfo.toJson())

        did?.let {
            outState.putString("did", did)
        }

        pid?.let {
            outState.putString("pid", pid)
        }

        // Saved so a recreated fragment does not resend credentials the device already accepted.
        outState.putBoolean("isAcceptConfigNetData", isAcceptConfigNetData)
        outState.putInt("compareTime", compareTime)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // Restored values replace whatever the constructor set, so a recreated fragment resumes
        // with the same device and baseline.
        instanceState?.let {
            val wifiJson = it.getString("wifiInfo")
            wifiInfo = JSONObject.parseObject(wifiJson).toJavaObject(WifiInfo::class.java)

            did = it.getString("did")
            pid = it.getString("pid")
            isAcceptConfigNetData = it.getBoolean("isAcceptConfigNetData")
            compareTime = it.getInt("compareTime")
        }

        setHeadCommonTvHeadEvent(
            null,
            rightText = null
        ) {
            backCallback()
        }

        uiConfigLoading.currentProgress = 80
        uiConfigLoading.startAnim(this.lifecycle)

        updateText()
        // The first search goes out immediately, since the timer's first tick comes a second
        // later.
        sendDeviceInfoBroadcast()

        NetApi.wifiUdpServer.addBroadcastListener(this.lifecycle) { data ->
            val msg = JSON.parseObject(data).getJSONObject("msg") ?: return@addBroadcastListener
            // Replies from any other address are ignored, as are payloads without a msg object.
            if (msg.getString("ip") != TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS) return@addBroadcastListener
            this.did = msg.getString("did")
            this.pid = msg.getString("pid")
            if (did != null && pid != null) {
                // If the device is already known locally, its current bindTimestamp becomes the
                // baseline, so its old server record is not mistaken for a fresh report.
                DeviceManage.findDeviceById(did!!)?.let {
                    compareTime = it.bindTimestamp
                }

                // Switches to Main because LiveData.value may only be set on the main thread.
                viewScope.launch(Dispatchers.Main) {
                    sendDataLiveData.value = true
                }
            }
        }
        initObverse()



        NetApi.addSocketSendMessageListener(
            this.lifecycle,
            TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS,
            BuildConfig.WIFI_TCP_PORT
        ) { data, ip, port ->
            if (!isAcceptConfigNetData) {
                val msg = JSONObject.parseObject(data).getJSONObject("msg") ?: return@addSocketSendMessageListener
                // Any other res value leaves the flag false, so the next tick sends the
                // credentials again.
                if (msg.getInteger("res") == 0) {
                    isAcceptConfigNetData = true
                }
            }
        }
        // Started last, after both listeners are registered, so no tick runs before replies can be
        // received.
        countDownTimer.start()
    }

    /**
     * Each flag toggles its check icon, text colour and bold together; observers are tied to this
     * fragment's lifecycle.
     */
    fun initObverse() {
        sendDataLiveData.value = false
        initLiveData.value = false
        finishLiveData.value = false
        sendDataLiveData.observe(this) {
            if (it) {
                this.uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                this.uiSendDataTv.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
                this.uiSendDataTv.setFakeBoldText(true)
            } else {
                this.uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                this.uiSendDataTv.setTextColor(getResColor(R.color.sydanor_theme_black_commontext_757575))
                this.uiSendDataTv.setFakeBoldText(false)
            }
        }

        initLiveData.observe(this) {
            if (it) {
                this.uiInitCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                this.uiInitTv.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
                this.uiInitTv.setFakeBoldText(true)
            } else {
                this.uiInitCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                this.uiInitTv.setTextColor(getResColor(R.color.sydanor_theme_black_commontext_757575))
                this.uiInitTv.setFakeBoldText(false)
            }
        }

        finishLiveData.observe(this) {
            if (it) {
                this.uiFinishCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                this.uiFinishTv.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
                this.uiFinishTv.setFakeBoldText(true)
            } else {
                this.uiFinishCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                this.uiFinishTv.setTextColor(getResColor(R.color.sydanor_theme_black_commontext_757575))
                this.uiFinishTv.setFakeBoldText(false)
            }
        }
    }

    /**
     * Seconds remaining, counted down once per tick alongside the timer's own 120-second length.
     */
    private var currentTickCount: Int = 120

    private fun sendDeviceInfoBroadcast() {
        NetApi.wifiUdpServer.startSearchDevices()
    }

    private fun sendConfigNetInfo() {
        // The same timestamp serves as the command's sn and as the tag passed to build.
        val cmdTag = System.currentTimeMillis().toString()
        val device = SingleWifiDevice()

        val cmd = device.getWifiToDeviceSendConfigNetInfoCmd1(
            token = AppParams.token,
            lng = GPSUtils.longitude.toInt().toString(),
            lat = GPSUtils.latitude.toInt().toString(),
            ssid = wifiInfo.ssid.trim('"'),
            bssid = wifiInfo.bssid,
            passwd = wifiInfo.pwd,
            sn = cmdTag,
            domain = getConfigDomain()
        )

        val tcpMessage = TcpMessageBuilder.WifiMessageBuilder(cmd)
            .tcpAddress(TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS)
            .tcpPort(TcpConstant.WIFI_CONFIG_NET_TCP_PORT)
            .sendSuccess {
                // Only a successful send marks the initialisation step.
                lastSendData = System.currentTimeMillis()
                viewScope.launch(Dispatchers.Main) {
                    initLiveData.value = true
                }
            }
            .build(cmdTag)
        // When no sender is available nothing is sent, and the next tick tries again.
        NetApi.getWifiTcpSender()?.sendMessage(tcpMessage)
    }

    private fun getConfigDomain(): String {
        val url = URI.create(HttpConfig.DOHOME_DOMAIN)
        // Keeps the first host label; for example, host api.example.com yields "api".
        return url.host.substring(0 , url.host.indexOf("."))
    }

    private fun requestDeviceIsReportServer(deviceId: String) {
        // A new request starts on every tick, so several may overlap.
        rxLifeScope.launch({
            val deviceInfo = repository.getDviceInfo(deviceId).await()
            // A changed bind timestamp means the device has reported to the server again
            if (deviceInfo.deviceId == deviceId && deviceInfo.bindTimestamp != compareTime) {
                withContext(Dispatchers.Main) {
                    // Guards against overlapping responses, so success navigates only once.
                    if (finishLiveData.value != true) {
                        finishLiveData.value = true
                        success(deviceInfo)
                    }
                }
            }
        }, onFinally = {
        })
    }

    private fun fail() {
        // Navigates first, then cancels the timer so no further ticks fire.
        skipToFragment(WifiConfigNetFail2Fragment(), MainActivity::class.java)
        countDownTimer.cancel()
    }

    internal fun success(deviceInfoPo: DeviceInfoPo) {
        skipToFragment(ConfigNetSuccessFragment(deviceInfoPo), MainActivity::class.java)
        countDownTimer.cancel()
    }

    private fun updateText() {
        // For example, 95 seconds splits into 1 and 35 and shows "01:35".
        val m = currentTickCount / 60
        val ns = currentTickCount % 60
        uiDownTv.text = String.format("%02d:%02d", m, ns)
    }

    /**
     * 120 ticks of one second each, matching the 120 in currentTickCount.
     */
    private val countDownTimer: CountDownTimer = object : CountDownTimer(120 * 1000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            currentTickCount--
            if (currentTickCount <= 80) {
                uiConfigTip.visibility = View.VISIBLE
            }
            updateText()

            // Until both ids are known, the tick only repeats the search; the return skips the
            // server poll.
            if (did == null || pid == null) {
                sendDeviceInfoBroadcast()
                return
            } else if (!isAcceptConfigNetData) {
                sendConfigNetInfo()
            }

            // Polling starts as soon as did is known, even while credentials are still being
            // resent.
            requestDeviceIsReportServer(did!!)
        }

        override fun onFinish() {
            // Sets zero explicitly because the last onTick may not have shown 00:00.
            uiDownTv.text = "00:00"
            fail()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer here keeps later ticks from touching a destroyed view.
        uiConfigLoading.stopAnim()
        countDownTimer.cancel()
    }

    @OnClick(R.id.net_config_cancel)
    fun onClickCancel() {
        backCallback()
    }

    override fun onBackPressed(): Boolean {
        backCallback()
        // Returns true so the tip dialog, not the default back action, handles the press.
        return true
    }

    private fun backCallback() {
        // Created once and reused; the left button finishes the activity and the right one only
        // dismisses the dialog.
        if (tipDialog == null) {
            tipDialog = ConfigNetBackTipDialog(
                context,
                leftClick = {
                    activity?.finish()
                },
                rightClick = {
                    tipDialog?.dismiss()
                }
            )
        }

        // Prevents showing the same popup twice on repeated back or cancel presses.
        if (!tipDialog!!.isShowing) {
            tipDialog!!.showPopupWindow()
        }
    }
}
