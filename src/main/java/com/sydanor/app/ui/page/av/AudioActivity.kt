/*
 * Runs an audio call with a WiFi/BLE device. onCreate reads the call parameters from the intent,
 * then starts and binds AudioVideoService. Once the service connects, the activity either calls
 * the device or answers the device's call, depending on the caller extra. Messages reach the
 * device through the server when isInternet is true and over the local WiFi link otherwise.
 * Replies arrive through NetApi listeners that are registered before each send and removed after a
 * delay. The service owns the audio and record streams and their isRecord and isTelephone flags;
 * updateUI only mirrors those flags into the views.
 */
package com.sydanor.app.ui.page.av

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseActivity
import com.sydanor.app.ui.page.alert.AlertCommonDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.WifiBleDevice
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.permissionx.guolindev.PermissionX
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.activity_audio)
class AudioActivity: BaseActivity() {
    /**
     * Either "app", meaning the user started the call and appCallDevice runs, or any other value,
     * which is handled as a device-initiated call by deviceCallApp.
     */
    private lateinit var caller: String
    /**
     * Defaults to true and is overwritten in onCreate; every send in this class branches on it to
     * pick the server route or the direct WiFi route.
     */
    private var isInternet = true
    /**
     * Sent as attribute 110 in the call-setup messages of both appCallDevice and deviceCallApp.
     */
    private lateinit var sessionId: String

    /**
     * Assigned only when the device found in onCreate is a WifiBleDevice; internal visibility lets
     * other code in the same module reach it.
     */
    internal lateinit var avDevice: WifiBleDevice

    /**
     * Null until connectCallback receives the binder, so each use checks for null first.
     */
    private var avService: AudioVideoService? = null

    @BindView(R.id.audio_status)
    lateinit var uiAudio: ImageView
    @BindView(R.id.audio_status_tv)
    lateinit var uiAudiostatus: TextView
    @BindView(R.id.mic_status_tv)
    lateinit var uiMicstatus: TextView
    @BindView(R.id.mic_status)
    lateinit var uiRecord: ImageView

    @BindView(R.id.tick_time)
    lateinit var uiTickTime: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the status bar dark icons and uses head_full_screen as the view sized to the
        // status bar.
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(findViewById(R.id.head_full_screen))
            .init()
        findViewById<ImageView>(R.id.head_back).setOnClickListener {
            onClickClose()
        }

        // Both extras are required, and a missing one throws here before any service is started.
        caller = intent.getStringExtra("caller")!!
        sessionId = intent.getStringExtra("sessionId")!!
        // Port 7899 means the device is reached over the local network
        isInternet = intent.getIntExtra("videoPort", 0) != 7899

        // An unknown deviceId ends onCreate with an exception. A device of another type returns
        // early, so no service is started or bound.
        val device = DeviceManage.findDeviceById(intent.getStringExtra("deviceId"))?:run {
            throw NullPointerException("avDevice is null")
        }

        if(device is WifiBleDevice){
            this.avDevice = device!!
        }else{
            return
        }

        // The service is started with a copy of this activity's intent, so it receives the same
        // call extras. Because it is started as well as bound, it keeps running after unbinding
        // until stopSelf is called.
        val startService = Intent(intent).also {
            it.setComponent(ComponentName(this@AudioActivity, AudioVideoService::class.java))
        }
        startService(startService)
        // Binding hands the service to connectCallback; this intent needs no extras because only
        // the binder is used.
        bindService(
            Intent(this, AudioVideoService::class.java),
            connectCallback,
            BIND_AUTO_CREATE,
        )
    }

    /**
     * Places an app-initiated call and waits up to 20 seconds for the device's answer. isReceive
     * is a mutable flag shared with the reply callback, and the timeout coroutine only reads it.
     * If nothing sets it to true before the delay ends, the call is closed and a timeout toast is
     * shown.
     */
    private fun appCallDevice() {
        val isReceive = Ref.BooleanRef()
        if (isInternet) {
            // The reply listener is registered before the request is sent, so an answer that
            // arrives quickly is not missed.
            val tcpCallback: (Map<String, String>, Device) -> Unit = AppCallTcpCallback(isReceive,this)

            NetApi.addServerSendMessageToClientListener(
                lifecycle,
                avDevice.deviceId!!,
                tcpCallback,
            )

            // rxLifeScope ties this coroutine to the activity. onFinally removes the listener
            // whether the 20-second wait ends normally, is cancelled, or throws.
            rxLifeScope.launch({
                // The server request carries 117 as 2, while the WiFi request below carries 1; the
                // other attributes match, and attr lists every key present in data.
                avDevice.sendMessageToServer(
                    avDevice.getToServerPublish(3,"""{"data":{"117":2,"111":1,"110":"$sessionId","112":3,"125":"${AppParams.token}"},"attr":[117,110,111,112,125]}"""),
                    System.currentTimeMillis().toString())
                delay(20000)
                if (!isReceive.element) {
                    // onClickClose stops the service and finishes the activity before the toast
                    // appears.
                    onClickClose()
                    ToastUtils.show("timeout")
                }
            }, onFinally = {
                NetApi.rmServerSendMessageToClientListener(
                    avDevice.deviceId!!,
                    tcpCallback,
                )
            })
        } else {
            val wifiCallback: (JSONObject, Device) -> Unit = AppCallWifiCallback(isReceive,this)

            NetApi.addWifiDeviceSendMessageToClientListener(
                lifecycle,
                avDevice.deviceId!!,
                wifiCallback,
            )

            rxLifeScope.launch({
                // The serial is created first because getWifiCmdOrder takes it as an argument, and
                // sendMessageToWifi receives it as well.
                val serial = System.currentTimeMillis().toString()
                avDevice.sendMessageToWifi(avDevice.getWifiCmdOrder(3,"""{"data":{"117":1,"111":1,"110":"$sessionId","112":3,"125":"${AppParams.token}"},"attr":[117,110,111,112,125]}""",serial),serial)
                delay(20000)
                if (!isReceive.element) {
                    onClickClose()
                    ToastUtils.show("timeout")
                }
            }, onFinally = {
                NetApi.rmWifiDeviceSendMessageToClientListener(
                    avDevice.deviceId!!,
                    wifiCallback,
                )
            })
        }
    }

    /**
     * Alias of this, used inside the dialog lambda in onClickMicStatusRL to call Activity methods.
     */
    private val activity: Activity = this

    /**
     * The device started the call, so the app sends its answer (109 = 1) and starts the audio
     * stream at once. No listener or timeout is registered here.
     */
    private fun deviceCallApp() {
        // One timestamp serves as the message serial for whichever route is taken.
        val serial = System.currentTimeMillis().toString()
        if (isInternet) {
            avDevice.sendMessageToServer(
                avDevice.getToServerPublish(3,"""{"data":{"109":1,"110":"$sessionId","112":2,"117":2,"125":"${AppParams.token}"},"attr":[109,110,112,117,125]}"""),
                serial,
            )
        } else {
            avDevice.sendMessageToWifi(
                avDevice.getWifiCmdOrder(3,"""{"data":{"109":1,"110":"$sessionId","112":2,"117":1,"125":"${AppParams.token}"},"attr":[109,110,112,117,125]}""",serial),
                serial,
            )
        }
        // startMode depends on avService already being set, which holds here because deviceCallApp
        // is only called from onServiceConnected.
        startMode()
    }

    private val connectCallback = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast matches the binder type that AudioVideoService returns to the bindService
            // call in onCreate.
            avService = (service as AudioVideoService.AvBinder).getService()
            // isInit is read from the activity's intent and then set to false on that same intent
            // object. A later connection through this intent therefore skips call setup and only
            // refreshes the UI and the tick callback.
            val isInit = intent.getBooleanExtra("isInit", true)
            intent.putExtra("isInit", false)

            if (isInit) {
                if(caller=="app"){
                    appCallDevice()
                }else{
                    deviceCallApp()
                }
            }
            updateUI()
            // Attached on every connection and cleared in onDestroy, so the service drops this
            // activity's callback when the activity is destroyed.
            avService?.tickCallback = TickCallback(this@AudioActivity)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }

    }

    /**
     * Starts audio only while the service is bound; otherwise it does nothing.
     */
    fun startMode() {
        if (avService != null) {
            avService!!.startAudioStream()
        }
    }

    /**
     * Reads isRecord and isTelephone from the service on each call, so it must run after any
     * change to either flag; it does nothing while unbound.
     */
    private fun updateUI(){
        if(avService!=null) {
            if(avService!!.isRecord){
                uiMicstatus.setText(R.string.app_text40032)
                uiRecord.setImageResource(R.mipmap.av_image1)
            }else{
                uiMicstatus.setText(R.string.app_text40033)
                uiRecord.setImageResource(R.mipmap.av_image5)
            }
            if(avService!!.isTelephone){
                uiAudiostatus.setText(R.string.app_text40035)
                uiAudio.setImageResource(R.mipmap.av_image2)
            }else{
                uiAudiostatus.setText(R.string.app_text40034)
                uiAudio.setImageResource(R.mipmap.av_image6)
            }
        }
    }

    /**
     * The annotation guards against quick repeated taps, and the handler forwards to
     * onClickMicStatusRL.
     */
    @PreventQuickOnClick(2131297581)
    fun onClickMicStatus(){
        onClickMicStatusRL()
    }

    @PreventQuickOnClick(R.id.audio_status_rl)
    fun onClickAudioStatus(){
        // isTelephone tells the current output, so a tap moves telephone output to the speaker or
        // the reverse, and the icons are then refreshed.
        if(avService!=null) {
            if(avService!!.isTelephone){
                avService!!.changedAudioOutputToSpeaker()
            }else{
                avService!!.changedAudioOutputToTelephone()
            }
            updateUI()
        }
    }

    @PreventQuickOnClick(R.id.head_back)
    fun onClickClose(){
        // stopSelf on a service that is still bound only takes effect once onDestroy unbinds it;
        // finish leads to that unbind.
        if(avService!= null){
            avService!!.stopSelf()
        }
        finish()
    }

    override fun onBackPressed() {
        // The default handling finishes the activity, and the service is then stopped in the same
        // way as in onClickClose.
        super.onBackPressed()
        if(avService!= null){
            avService!!.stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // tryCatch absorbs the exception Android raises from unbindService when the connection was
        // never registered, as happens when onCreate returned before bindService.
        tryCatch {
            avService?.tickCallback = null
            unbindService(connectCallback)

        }
    }

    /**
     * Toggles the microphone. While recording, it asks to stop through applyToStopSpeaking;
     * otherwise it asks to speak, after first checking RECORD_AUDIO on Android 6 and later.
     * Without the permission, a confirm dialog leads either to a new request or to the app's
     * settings page.
     */
    fun onClickMicStatusRL() {
        if (this.avService != null) {
            if (this.avService!!.isRecord) {
                applyToStopSpeaking()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionX.isGranted(this, "android.permission.RECORD_AUDIO")) {
                    ComfirmDialog(this,
                        dialogContent = this.getString(R.string.app_text40066),
                        rightClick = {
                            if (this.activity.shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                                this.requestPermission(arrayOf("android.permission.RECORD_AUDIO"),MicStatusListCallback(this))
                            } else {
                                try {
                                    val settingsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                    val packageUri = Uri.fromParts("package", this.activity.packageName, null)
                                    settingsIntent.setData(packageUri)
                                    this.startActivityForResult(settingsIntent, 1)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }).showPopupWindow()
                } else {
                    applyToSpeak()
                }
            } else {
                applyToSpeak()
            }

            // Two UI refreshes run after waits of different lengths on the IO dispatcher, so the
            // icons pick up a reply whether it comes soon or late. Both refreshes run even when
            // only the permission dialog was shown.
            rxLifeScope.launch {
                withContext(Dispatchers.IO) { waitMicStatusShort() }
                updateUI()
            }

            rxLifeScope.launch {
                withContext(Dispatchers.IO) { waitMicStatusLong() }
                updateUI()
            }
        }
    }



    /**
     * Asks the device for the talk slot by sending the app's token as attribute 126, or an empty
     * 126 when already recording. The reply's 126 decides the outcome: the app's own token starts
     * recording, an empty value stops it, and any other non-empty value shows the app_text40067
     * message.
     */
    fun applyToSpeak() {
        if (this.isInternet) {
            val tcpCallback: (Map<String, String>, Device) -> Unit = { params: Map<String, String>, device: Device ->
                val msg = JSONObject.parseObject(params["message"])
                msg?.let {
                    // If any level of msg.data.126 is missing, the callback returns without
                    // touching the streams or the UI.
                    val peerId = msg.getJSONObject("msg")?.getJSONObject("data")?.getString("126") ?: return@let
                    peerId?.let{
                        if(AppParams.token.equals(peerId)){
                            if(this.avService!=null) {
                                this.avService!!.startRecordStream()
                                updateUI()
                            }
                        }else if(peerId.equals("")){
                            if(this.avService!=null){
                                if(this.avService!!.isRecord){
                                    this.avService!!.stopRecordStream()
                                }
                            }
                            updateUI()
                        }else{
                            // This check always passes, because the empty value was already
                            // handled in the branch above.
                            if(peerId.length>0) {
                                var msg = this.getString(R.string.app_text40067)
                                showTisDialogMis(msg)
                            }
                        }
                    }
                }

            }

            // Registered before the sends below, so the reply to this request reaches the
            // callback.
            NetApi.addServerSendMessageToClientListener(
                    lifecycle,
                    this.avDevice.deviceId!!,
                    tcpCallback
            )

            // The server message and the WiFi message below share this one serial.
            val serial : String = System.currentTimeMillis().toString()

            // isRecord is read when the message is built, so a tap while recording sends the
            // release form with an empty 126.
            rxLifeScope.launch({
                if(avService!=null) {
                    if (avService!!.isRecord) {
                        avDevice.sendMessageToServer(
                                avDevice.getToServerPublish(3,"""{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}"""),
                                serial)
                    } else {
                        avDevice.sendMessageToServer(
                                avDevice.getToServerPublish(3,"""{"data":{"125":"${AppParams.token}","126":"${AppParams.token}"},"attr":[125,126]}"""),
                                serial)
                    }
                }
            },onFinally = {
                rxLifeScope.launch {
                    // Removal waits one second after the send completes, so a reply that arrives
                    // shortly afterwards is still handled; later replies are not.
                    delay(1000)
                    NetApi.rmServerSendMessageToClientListener(
                            avDevice.deviceId!!,
                            tcpCallback
                    )
                }
            })

            // The same request also goes over WiFi with the same serial, but this branch registers
            // only the server listener, so only server replies are acted on.
            rxLifeScope.launch({
                if(avService!=null) {
                    if (avService!!.isRecord) {
                        avDevice.sendMessageToWifi(avDevice.getWifiCmdOrder(3,"""{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}""", serial), serial)
                    } else {
                        avDevice.sendMessageToWifi(avDevice.getWifiCmdOrder(3,"""{"data":{"125":"${AppParams.token}","126":"${AppParams.token}"},"attr":[125,126]}""",serial), serial)
                    }
                }
            }, onFinally = {
            })

        } else {
            // On the WiFi route, a tap while recording stops the stream at once without messaging
            // the device.
            if (this.avService != null && this.avService!!.isRecord) {
                this.avService!!.stopRecordStream()
                updateUI()
            } else {
                // Otherwise the request goes out both over WiFi and through the server, and both
                // listeners feed the same tcpCallback.
                val serial = System.currentTimeMillis().toString()
                val tcpCallback: (Map<String, String>, Device) -> Unit = { params: Map<String, String>, device: Device ->
                    val msg = JSONObject.parseObject(params["message"])
                    msg?.let {
                        val peerId = msg.getJSONObject("msg")?.getJSONObject("data")?.getString("126") ?: return@let
                        peerId?.let {
                            if (AppParams.token.equals(peerId)) {
                                if(this.avService!=null) {
                                    this.avService!!.startRecordStream()
                                }
                                updateUI()
                            } else if (peerId.equals("")) {
                                if (this.avService != null) {
                                    if (this.avService!!.isRecord) {
                                        this.avService!!.stopRecordStream()
                                    }
                                }
                                updateUI()
                            } else {
                                if (peerId.length > 0) {
                                    var msg = this.getString(R.string.app_text40067)
                                    showTisDialogMis(msg)
                                }
                            }
                        }
                    }
                }
                // The LAN reply is the frame the server relays as "message": it is handled the same way.
                val wifiCallback: (JSONObject, Device) -> Unit = { json, dev ->
                    tcpCallback(mapOf("message" to json.toJSONString()), dev)
                }

                // Registered before the WiFi send, like the server listener further down before
                // its own send.
                NetApi.addWifiDeviceSendMessageToClientListener(
                        lifecycle,
                        this.avDevice.deviceId!!,
                        wifiCallback
                )

                rxLifeScope.launch({
                    if(avService!=null) {
                        if (avService!!.isRecord) {
                            avDevice.sendMessageToWifi(avDevice.getWifiCmdOrder(3,"""{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}""", serial), serial)
                        } else {
                            avDevice.sendMessageToWifi(avDevice.getWifiCmdOrder(3,"""{"data":{"125":"${AppParams.token}","126":"${AppParams.token}"},"attr":[125,126]}""", serial), serial)
                        }
                    }
                },onFinally = {
                    rxLifeScope.launch {
                        // Each listener is removed one second after its own send finishes,
                        // independently of the other route.
                        delay(1000)
                        NetApi.rmWifiDeviceSendMessageToClientListener(
                                this@AudioActivity.avDevice.deviceId!!,
                                wifiCallback
                        )
                    }
                })

                NetApi.addServerSendMessageToClientListener(
                        lifecycle,
                        this.avDevice.deviceId!!,
                        tcpCallback
                )

                rxLifeScope.launch({
                    if(avService!=null) {
                        if (avService!!.isRecord) {
                            avDevice.sendMessageToServer(avDevice.getToServerPublish(3,"""{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}"""), serial)
                        } else {
                            avDevice.sendMessageToServer(avDevice.getToServerPublish(3,"""{"data":{"125":"${AppParams.token}","126":"${AppParams.token}"},"attr":[125,126]}"""), serial)
                        }
                    }
                },onFinally = {
                    rxLifeScope.launch {
                        delay(1000)
                        NetApi.rmServerSendMessageToClientListener(
                                this@AudioActivity.avDevice.deviceId!!,
                                tcpCallback
                        )
                    }
                })
            }
        }
    }

    /**
     * Releases the talk slot by sending an empty 126 both over WiFi and through the server on
     * either route. The local stream is not stopped up front; recording stops only when a server
     * reply with an empty 126 arrives before the listener is removed.
     */
    fun applyToStopSpeaking() {
        val serial = System.currentTimeMillis().toString()
        if (this.isInternet) {
            var tcpCallback: (Map<String, String>, Device) -> Unit = { params: Map<String, String>, device: Device ->
                val msg = JSONObject.parseObject(params["message"])
                msg?.let {
                    val peerId = msg.getJSONObject("msg")?.getJSONObject("data")?.getString("126") ?: return@let
                    peerId?.let{
                        if(peerId.equals("")){
                            if(this.avService!=null){
                                if(this.avService!!.isRecord){
                                    this.avService!!.stopRecordStream()
                                    // In this branch the UI is refreshed only when a running
                                    // recording was actually stopped.
                                    updateUI()
                                }
                            }
                        }
                    }
                }
            }
            NetApi.addServerSendMessageToClientListener(
                    lifecycle,
                    this.avDevice.deviceId!!,
                    tcpCallback
            )

            rxLifeScope.launch({ avDevice.sendMessageToServer(avDevice.getToServerPublish(3,"""{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}"""), serial) },
                    onFinally = {
                        rxLifeScope.launch {
                            // The listener stays for two seconds here, twice the wait used in
                            // applyToSpeak.
                            delay(2000)
                            NetApi.rmServerSendMessageToClientListener(
                                    this@AudioActivity.avDevice.deviceId!!,
                                    tcpCallback
                            )
                        }
                    })

            rxLifeScope.launch({ avDevice.sendMessageToWifi(avDevice.getWifiCmdOrder(3,"""{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}""",serial), serial) },
                    onFinally = {
                    })
        } else {
            rxLifeScope.launch({ avDevice.sendMessageToWifi(avDevice.getWifiCmdOrder(3,"""{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}""",serial), serial) },
                    onFinally = {
                    })

            var tcpCallback: (Map<String, String>, Device) -> Unit = { params: Map<String, String>, device: Device ->
                val msg = JSONObject.parseObject(params["message"])
                msg?.let {
                    val peerId = msg.getJSONObject("msg")?.getJSONObject("data")?.getString("126") ?: return@let
                    peerId?.let{
                        if(peerId.equals("")){
                            if(this.avService!=null){
                                if(this.avService!!.isRecord){
                                    this.avService!!.stopRecordStream()
                                }
                            }
                            // Unlike the server branch above, the UI is refreshed even when
                            // recording had already stopped.
                            updateUI()
                        }
                    }
                }
            }
            NetApi.addServerSendMessageToClientListener(
                    lifecycle,
                    this.avDevice.deviceId!!,
                    tcpCallback
            )

            rxLifeScope.launch({
                // This send is skipped while unbound, whereas the WiFi send above goes out
                // regardless.
                if(avService!=null) {
                    avDevice.sendMessageToServer(
                            avDevice.getToServerPublish(
                                    3,
                                    """{"data":{"125":"${AppParams.token}","126":""},"attr":[125,126]}"""
                            ),
                            serial
                    )
                }
            },onFinally = {
                rxLifeScope.launch {
                    delay(2000)
                    NetApi.rmServerSendMessageToClientListener(
                            this@AudioActivity.avDevice.deviceId!!,
                            tcpCallback
                    )
                }
            })
        }
    }


    // Kept across calls, so a dialog already showing is not stacked with another.
    private var tisDialog:AlertCommonDialog? = null

    /**
     * Network callbacks may call this off the main thread, so the work is posted to the UI thread.
     * A call that comes while a dialog is showing is ignored, and its message is not shown.
     */
    fun showTisDialogMis(dialogContent: String) {
        runOnUiThread{
            if(tisDialog==null || !tisDialog!!.isShowing){
                tisDialog = AlertCommonDialog(
                    this,
                    dialogContent = dialogContent,
                )
                tisDialog!!.setBackPressEnable(true)
                tisDialog!!.showPopupWindow()

                // The dialog dismisses itself two seconds later (waitTisDialog).
                rxLifeScope.launch {
                    withContext(Dispatchers.IO) { waitTisDialog() }
                    // Runs after waitTisDialog returns from the IO dispatcher, and dismisses
                    // whichever dialog tisDialog holds at that moment.
                    tisDialog!!.dismiss(true)
                }
            }
        }
    }

}
