/*
 * Runs a live audio and video call with a WifiBleDevice through AudioVideoService. onCreate reads
 * caller, sessionId, deviceId and videoPort from the intent, then starts and binds the service.
 * The first onServiceConnected dials the device or answers its call, and startMode feeds frames
 * and audio into the views. Commands go both to the server and over Wi‑Fi, with isInternet
 * choosing the order and the reply listener. Talk and stop requests register a handler that
 * compares reply field 126 with AppParams.token to start or stop the record stream. updateUI then
 * redraws the controls from the service's isRecord and isTelephone.
 */
package com.sydanor.app.ui.page.av

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.ParamsUtils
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

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.activity_audio_video)
class AudioVideoActivity : BaseActivity() {
    /**
     * Injected views. After a rotation, initUIS reassigns every one with findViewById, because
     * setContentView replaces the whole view tree.
     */
    @BindView(R.id.audio_status) lateinit var uiAudio: ImageView
    @BindView(R.id.audio_status_tv) lateinit var uiAudiostatus: TextView
    @BindView(R.id.mic_status) lateinit var uiRecord: ImageView
    @BindView(R.id.mic_status_tv) lateinit var uiMicstatus: TextView
    @BindView(R.id.tick_time) lateinit var uiTickTime: TextView
    @BindView(R.id.load_image) lateinit var uiLoad: ImageView//加载动画
    @BindView(R.id.net_tip) lateinit var uiNetTip: View//网络断开连接


    @BindView(R.id.video_play_img) lateinit var play_img: ImageView
    @BindView(R.id.video_play) lateinit var video_play: ImageView

    @BindView(R.id.orientation_status) lateinit var uiOrientationStatus: ImageView//横竖屏选择
    @BindView(R.id.tv_screen_recording) lateinit var uiScreenrecording: ImageView//录屏
    @BindView(R.id.tv_screenshot) lateinit var uiScreen: ImageView//截屏
    @BindView(R.id.switch_audio) lateinit var uiswitchAudio: ImageView//切换语音按钮

    @BindView(R.id.close_status) lateinit var uiClosestatus: ImageView//关闭
    @BindView(R.id.lock_status_img) lateinit var uiLockstatusImg: ImageView//锁与开锁图标

    @BindView(R.id.lock_status_tv)lateinit var uiLockstatus: TextView


    /**
     * Screen size in pixels, refreshed only by onClickOrientation.
     */
    private var width:Int = 0
    private var height:Int = 0

    /**
     * Rebinds every view field and click listener after onConfigurationChanged inflates the layout
     * again; without it, the handlers and updateUI would act on detached views.
     */
    public fun initUIS(){


        // The startMode frame callbacks read video_play afresh on every frame, so reassigning it
        // here moves the live picture into the new layout.
        play_img = findViewById(R.id.video_play_img)
        video_play = findViewById(R.id.video_play)
        uiAudio = findViewById(R.id.audio_status)
        uiAudio.setOnClickListener {

            onClickAudioStatus()//音频切换闭音操作

        }

        uiRecord = findViewById(R.id.mic_status)
        uiRecord.setOnClickListener {
            onClickMicStatus()//说话按钮操作

        }
        uiTickTime = findViewById(R.id.tick_time)
        uiLoad = findViewById(R.id.load_image)
        uiNetTip = findViewById(R.id.net_tip)
        uiMicstatus = findViewById(R.id.mic_status_tv)
        uiAudiostatus = findViewById(R.id.audio_status_tv)

        uiOrientationStatus = findViewById(R.id.orientation_status)
        uiOrientationStatus.setOnClickListener {
            Log.i("点击时间 = ","2")
            onClickOrientation()//横竖屏切换
        }

        uiScreenrecording= findViewById(R.id.tv_screen_recording)
        uiScreenrecording.setOnClickListener {
            Log.i("点击时间 = ","2")
        }

        uiScreen= findViewById(R.id.tv_screenshot)
        uiScreen.setOnClickListener {
            Log.i("点击时间 = ","2")
            onClickScreenshot()//截屏
        }

        uiswitchAudio=findViewById(R.id.switch_audio)
        uiswitchAudio.setOnClickListener {
            onClickSwitchAudio()//切换音频操作

        }


        uiClosestatus= findViewById(R.id.close_status)
        uiClosestatus.setOnClickListener {
            onClickClose()//关闭操作
        }

    }

    /**
     * Connection callbacks arrive on the main thread once bindService succeeds.
     */
    private val connectCallback = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            avService = (service as AudioVideoService.AvBinder).getService()
            // isInit defaults to true and is set to false in the activity's own intent right after
            // it is read, so only the first connection for this intent dials or answers. The
            // intent copies made later in onSwitchAudio carry the false value too.
            val isInit = intent.getBooleanExtra("isInit", true)
            intent.putExtra("isInit", false)
            if (isInit) {
                if (caller == "app") {
                    appCallDevice()
                } else {
                    deviceCallApp()
                }
            }
            // Draws the controls from the service's current isRecord and isTelephone, which need
            // not be the defaults when the service was already running.
            updateUI()
            avService?.tickCallback = ConnectTickCallback(this@AudioVideoActivity)

        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Null until onServiceConnected; every use goes through ?. so taps and frames before binding
     * do nothing.
     */
    private var avService: AudioVideoService? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(findViewById<View>(R.id.head_full_screen))
            .init()
        findViewById<ImageView>(R.id.head_back).setOnClickListener { onClickClose() }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Both extras are required: a missing caller or sessionId throws here, before any service
        // is started.
        caller = intent.getStringExtra("caller")!!
        sessionId = intent.getStringExtra("sessionId")!!
        // A missing videoPort reads as 0 and so counts as internet; only exactly 7899 selects the
        // LAN path.
        isInternet = intent.getIntExtra("videoPort", 0) != 7899//端口是7899为局域网，否则为互联网

        // An unknown deviceId ends onCreate with an exception. A device of another type returns
        // early below, leaving avDevice unset and no service started or bound.
        val device = DeviceManage.findDeviceById(intent.getStringExtra("deviceId")) ?: throw NullPointerException("avDevice is null")

        if (device is WifiBleDevice) {
            avDevice = device
        }
        else
            return
         // The service is started with a copy of this intent, so it sees the same extras. Starting
         // it as well as binding keeps it alive past unbindService in onDestroy, until stopSelf
         // runs on close or back.
         Intent(intent).run {

             setComponent(ComponentName(this@AudioVideoActivity, AudioVideoService::class.java))
            startService(this)//启动AudioVideoService
        }
        bindService(Intent(this, AudioVideoService::class.java), connectCallback, BIND_AUTO_CREATE)

        // The loading animation plays until the first video frame hides uiLoad in startMode.
        GlideApp.with(this)
            .load(R.mipmap.login_gif)
            .into(uiLoad)
        // Process-wide markers in ParamsUtils; onDestroy sets tinyCallAPP and avTipDeviceCallAPP
        // back to empty.
        ParamsUtils.AVMpaasCall = ""
        ParamsUtils.tinyCallAPP = "Calling"

    }

    /**
     * "app" selects appCallDevice on the first connection; any other value selects deviceCallApp.
     */
    private lateinit var caller: String//判断app按钮或设备按钮
    private lateinit var sessionId: String
    /**
     * Set only when the device is a WifiBleDevice; the call and talk methods assume onCreate got
     * that far.
     */
    internal lateinit var avDevice: WifiBleDevice
    private var isInternet = true
    private fun appCallDevice() {
        // Both copies of the request share this millisecond id, so two calls started in the same
        // millisecond would share it as well.
        val msg_id = System.currentTimeMillis().toString()
        // The reply callback gets this holder and the coroutine below only reads it. Marking the
        // call as answered is therefore left to the callback; if the flag is still false after 30
        // s, the call is closed with a timeout toast.
        val flag = Ref.BooleanRef()
        // On the internet path the server copy goes first, then the Wi‑Fi copy, each with 117 set
        // to 2. The LAN branch reverses the order and sends 117 as 1. Both payloads carry
        // sessionId and the login token.
        if(isInternet) {//互联网操作
            val callback = AppCallDeviceTcpCallback(flag,this)
            NetApi.addServerSendMessageToClientListener(lifecycle,avDevice!!.deviceId!!, callback)
            rxLifeScope.launch({
                avDevice.sendMessageToServer(
                    avDevice.getToServerPublish(3, "{\"data\":{\"117\":2,\"111\":1,\"110\":\"$sessionId\",\"112\":3,\"125\":\"${AppParams.token}\"},\"attr\":[117,110,111,112,125]}"),
                    msg_id
                )
                avDevice.sendMessageToWifi(
                    avDevice.getWifiCmdOrder(3, "{\"data\":{\"117\":2,\"111\":1,\"110\":\"$sessionId\",\"112\":3,\"125\":\"${AppParams.token}\"},\"attr\":[117,110,111,112,125]}", msg_id),
                    msg_id
                )
                // rxLifeScope is bound to the activity lifecycle, so leaving the screen cancels
                // this wait and no timeout close follows.
                delay(30000)
                if (!flag.element) {
                    onClickClose()
                    ToastUtils.show("timeout")
                }
            }, null, null,{
                // This last lambda is the finally block of launch: it removes the listener whether
                // the wait timed out, ended early or failed.
                NetApi.rmServerSendMessageToClientListener(avDevice!!.deviceId!!, callback)
            })
            // Only the internet path informs the service; deviceCallApp does the same.
            avService?.onSetisInternet()

        }
        else{//局域网操作
            val callback = AppCallDeviceWifiCallback(flag,this)
            NetApi.addWifiDeviceSendMessageToClientListener(lifecycle,avDevice!!.deviceId!!, callback)
            rxLifeScope.launch({
                avDevice.sendMessageToWifi(
                    avDevice.getWifiCmdOrder(3, "{\"data\":{\"117\":1,\"111\":1,\"110\":\"$sessionId\",\"112\":3,\"125\":\"${AppParams.token}\"},\"attr\":[117,110,111,112,125]}", msg_id),
                    msg_id
                )
                avDevice.sendMessageToServer(
                    avDevice.getToServerPublish(3, "{\"data\":{\"117\":1,\"111\":1,\"110\":\"$sessionId\",\"112\":3,\"125\":\"${AppParams.token}\"},\"attr\":[117,110,111,112,125]}"),
                    msg_id
                )
                delay(30000)
                if (!flag.element) {
                    onClickClose()
                    ToastUtils.show("timeout")
                }
            }, null, null,{
                NetApi.rmWifiDeviceSendMessageToClientListener(avDevice!!.deviceId!!,  callback)
            })
        }
    }

    private fun deviceCallApp() {
        // Unlike appCallDevice, this waits for no reply and has no timeout: the device is already
        // calling, so the streams of the answered mode (3) start at once. 117 is 2 on both paths.
        val msg_id = System.currentTimeMillis().toString()
        // Same order rule as appCallDevice: internet sends to the server first and LAN sends over
        // Wi‑Fi first, both with one shared id.
        if(isInternet) {//互联网操作
            avDevice!!.sendMessageToServer(
                avDevice.getToServerPublish(3, "{\"data\":{\"109\":1,\"110\":\"$sessionId\",\"112\":3,\"117\":2,\"125\":\"${AppParams.token}\"},\"attr\":[109,110,112,117,125]}"),
                msg_id
            )
            avDevice!!.sendMessageToWifi(
                avDevice.getWifiCmdOrder(3, "{\"data\":{\"109\":1,\"110\":\"$sessionId\",\"112\":3,\"117\":2,\"125\":\"${AppParams.token}\"},\"attr\":[109,110,112,117,125]}", msg_id),
                msg_id
            )

            avService?.onSetisInternet()
        }
        else{//局域网操作
            avDevice!!.sendMessageToWifi(
                avDevice.getWifiCmdOrder(3, "{\"data\":{\"109\":1,\"110\":\"$sessionId\",\"112\":3,\"117\":2,\"125\":\"${AppParams.token}\"},\"attr\":[109,110,112,117,125]}", msg_id),
                msg_id
            )
            avDevice!!.sendMessageToServer(
                avDevice.getToServerPublish(3, "{\"data\":{\"109\":1,\"110\":\"$sessionId\",\"112\":3,\"117\":2,\"125\":\"${AppParams.token}\"},\"attr\":[109,110,112,117,125]}"),
                msg_id
            )

        }
        startMode(3)
    }

    /**
     * Time in ms of the last decoded frame. Only the mode 1 and mode 3 frame callbacks update it,
     * and it stays 0 until a frame arrives.
     */
    var lastVideoCallbackTime: Long = 0
    /**
     * Screenshot request, set by onClickScreenshot. The next mode 3 frame saves a picture and
     * clears it; modes 1 and 2 never read it.
     */
    private var jietu=false

    /**
     * Mode 2 is audio only, mode 1 video only and mode 3 both. Any other value changes nothing,
     * and every call does nothing while avService is null.
     */
    internal fun startMode(mode: Int) {
        when (mode) {
            2 -> {
                avService?.startAudioStream()
                avService?.stopVideoStream()

            }
            1 -> {
                avService?.startVideoStream {
                    // The frame callback may run off the main thread, so the views are touched
                    // only inside runOnUiThread.
                    runOnUiThread {
                        // decodeByteArray returns null for bytes it cannot decode, which clears
                        // the picture until the next good frame.
                        video_play.setImageBitmap( BitmapFactory.decodeByteArray(it, 0, it.size))
                        lastVideoCallbackTime = System.currentTimeMillis()
                        // Every frame hides the loading animation and the network tip, so both
                        // stay hidden while frames keep coming.
                        uiLoad?.visibility = View.INVISIBLE
                        uiNetTip?.visibility = View.INVISIBLE
                    }
                }
                avService?.stopAudioStream()
            }
            3 -> {
                avService?.startVideoStream {
                    runOnUiThread {
                        video_play.setImageBitmap( BitmapFactory.decodeByteArray(it, 0, it.size))
                        // The same bytes are decoded again for play_img and once more for the
                        // saved file. A null decode skips saving, but jietu is still cleared.
                        if (jietu){
                            play_img.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size))
                            BitmapFactory.decodeByteArray(it, 0, it.size)?.let { bmp -> saveBitmap(this, bmp) }//截屏
                            jietu=false
                        }
                        lastVideoCallbackTime = System.currentTimeMillis()
                        uiLoad?.visibility = View.INVISIBLE
                        uiNetTip?.visibility = View.INVISIBLE
                    }
                }
                avService?.startAudioStream()
            }
            else -> {
            }
        }
    }



    private var cishu=0
    /**
     * Reads isRecord and isTelephone from the bound service; with no service, the controls keep
     * their current look.
     */
    private fun updateUI() {
        avService?.run {
            if (isRecord)//说话
            {
                uiMicstatus.setText(R.string.app_text40032)
                uiRecord.setImageResource(R.mipmap.av_image1)
            } else {
                uiMicstatus.setText(R.string.app_text40033)
                uiRecord.setImageResource(R.mipmap.av_image5)
            }

            if (isTelephone) {
                uiAudiostatus.setText(R.string.app_text40035)
                uiAudio.setImageResource(R.mipmap.av_image2)
            }   else{
                uiAudiostatus.setText(R.string.app_text40034)
                uiAudio.setImageResource(R.mipmap.av_image6)
            }


        }

    }

    @PreventQuickOnClick(R.id.mic_status)
    fun onClickMicStatus() {
        onClickMicStatusRL()
    }
    @PreventQuickOnClick(R.id.audio_status)
    fun onClickAudioStatus() {
        // Flips the audio route: telephone output switches to the speaker, anything else switches
        // to the telephone, then the controls are redrawn.
        avService?.run {
            if (isTelephone) {
                changedAudioOutputToSpeaker()
            } else {
                changedAudioOutputToTelephone()
            }
            updateUI()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super has already finished the activity; stopSelf then ends the started service, which
        // binding alone would not.
        avService?.stopSelf()

    }




    @PreventQuickOnClick(R.id.close_status)
    fun onClickClose() {

        // Used by the close button, the header back button and the 30 s call timeout alike.
        avService?.stopSelf()
        finish()
    }


    @PreventQuickOnClick(R.id.switch_audio)
    fun onClickSwitchAudio() {
        // Hands the call over to AudioActivity with a copy of this intent, then closes this screen
        // without stopping the service.
        Intent(intent).run {
            setComponent(ComponentName(this@AudioVideoActivity, AudioActivity::class.java))
            startActivity(this)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        ParamsUtils.avTipDeviceCallAPP = ""
        ParamsUtils.tinyCallAPP = ""
        // The unbind is wrapped because bindService never ran when onCreate returned early, and
        // unbinding an unknown connection throws.
        tryCatch {
            unbindService(connectCallback)
        }

    }

    @PreventQuickOnClick(R.id.orientation_status)
    fun onClickOrientation() {

        // Decides from the current pixel size. For example, 1080 x 2340 is taller than wide, so
        // landscape is requested; 2340 x 1080, or a square screen, requests portrait.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        width = dm.widthPixels
        height = dm.heightPixels

        //横竖屏切换
        if (width < height) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    }

    @PreventQuickOnClick(R.id.tv_screen_recording)
    fun onClickScreenRecording() {
    }

    @PreventQuickOnClick(R.id.tv_screenshot)
    fun onClickScreenshot() {

        // Only sets the flag; the capture happens on the next mode 3 frame, so nothing is saved
        // until a frame arrives.
        jietu=true

    }

    override fun onConfigurationChanged(newConfig: Configuration) {


        // Takes the orientation from resources.configuration, which already holds the new values
        // when this callback runs, rather than from newConfig.
        var LANDSCAPE=resources.configuration.orientation
        if (LANDSCAPE ==Configuration.ORIENTATION_LANDSCAPE){
            Log.i("LANDSCAPE = ","2")
            // The layout is inflated again for the new orientation, so initUIS must rebind the
            // views and updateUI must redraw them.
            setContentView(R.layout.activity_audio_video)
            initUIS()
            updateUI()
        }else if (LANDSCAPE ==Configuration.ORIENTATION_PORTRAIT){
            Log.i("LANDSCAPE = 竖屏","1")
            setContentView(R.layout.activity_audio_video)
            initUIS()
            updateUI()
            // Only the portrait branch sets up the status bar and the header back button again;
            // the landscape branch does not.
            ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarView(findViewById<View>(R.id.head_full_screen))
                .init()
            findViewById<ImageView>(R.id.head_back).setOnClickListener { onClickClose() }

        }
        super.onConfigurationChanged(newConfig)
    }


    //截屏保存到相册（图片）
    fun saveBitmap(activity: Context,bitmap: Bitmap){


       // The name is the time in ms plus a suffix, e.g. 1234567890123Sydanor.png.
       val date=System.currentTimeMillis().toString()
        val s= "$date"+"Sydanor.png"
        // The file goes into the app's own Pictures folder on external storage.
        // getExternalFilesDir returns null when that storage is unavailable, and the !! turns that
        // into an exception.
        val paths:String= activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path +"/"+s
        var file= File(paths)
        try {
            // use closes the stream even when compress throws; PNG is lossless, so the quality
            // value 100 has no effect.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG,100,out)
                out.flush()
            }

        }catch (e: FileNotFoundException){
            // A failed write returns before any gallery insert or media scan.
            Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            return
        }catch (e: IOException){
            Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            return
        }
        try {

            // insertImage copies the saved file into the shared image collection under the file
            // name; the tip dialog appears only when that succeeds.
            MediaStore.Images.Media.insertImage(activity.getContentResolver(),file.absolutePath, s, null)
            showTisDialog()
        }catch (e: FileNotFoundException){
            // Only FileNotFoundException is caught here, and the scan broadcast below still runs
            // after it.
            Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
        var path= file.path
        var uri= Uri.fromFile(File(path))
        // Asks the media scanner to index the private copy as well.
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri))

    }


    //提示窗
    // Kept across calls, so a dialog already showing is not stacked with another.
    private var tisDialog: AlertCommonDialog?=null

    fun showTisDialog(){
        // runOnUiThread makes this callable from any thread. A dialog still showing, from this
        // method or from showTisDialogMis, blocks a new one because both share tisDialog.
        runOnUiThread {
            if( tisDialog!=null) {
                if (tisDialog!!.isShowing)
                    return@runOnUiThread
            }
            tisDialog=AlertCommonDialog(this,null,null,getString(R.string.app_text40065)).apply {
                setBackPressEnable(true)
                showPopupWindow()

            }

            // The dialog stays up for one second (ShowTisDialogDelayCoroutine, on IO), then it is dismissed
            // on the main thread.
            rxLifeScope.launch {
                withContext(Dispatchers.IO){
                    ShowTisDialogDelayCoroutine().run()
                }
                // Dismisses whichever dialog the field holds at that moment.
                tisDialog!!.dismiss(true)
            }

        }
    }

    //点击录制语音按钮
    public fun onClickMicStatusRL() {
        // Stopping an active recording needs no permission; starting one checks RECORD_AUDIO
        // first.
        avService?.run {
            if (isRecord) {
                applyToStopSpeaking()//申请关闭语音
            } else {
                // RECORD_AUDIO is a runtime permission only from API 23, so older versions go
                // straight to applyToSpeak.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionX.isGranted(this@AudioVideoActivity, Manifest.permission.RECORD_AUDIO)) {//是否允许获取音频权限
                        applyToSpeak()//申请发送语音（同时请求局域网和互联网）
                    } else{
                        // Without the permission, a confirm dialog explains it. Its right button
                        // asks for the permission again when a rationale should be shown;
                        // otherwise it opens this app's settings page, where the user can grant it
                        // by hand.
                        ComfirmDialog(this@AudioVideoActivity,null,null,getString(R.string.app_text40066),null,null, rightClick = {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
                                requestPermission(
                                    arrayOf(Manifest.permission.RECORD_AUDIO),
                                    OnClickMicStatusCallback(this@AudioVideoActivity)
                                )
                            else
                            {
                                // Opening the settings page can fail where no such screen exists;
                                // the error is only printed.
                                try {
                                    val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                                    val packageUri = Uri.fromParts("package",this.packageName, null)
                                    intent.data = packageUri
                                    startActivityForResult(intent,1)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }).showPopupWindow()

                    }
                }
                else
                    applyToSpeak()//申请发送语音（同时请求局域网和互联网）
            }

            // Both redraws run whichever branch was taken, each after its helper returns on the IO
            // dispatcher. Changes that the reply handlers make to isRecord therefore show up
            // without another tap.
            this@AudioVideoActivity.rxLifeScope.launch {
                withContext(Dispatchers.IO){
                    MicStatusDelay300Coroutine().run()
                }
                updateUI()
            }

            this@AudioVideoActivity.rxLifeScope.launch {
                withContext(Dispatchers.IO){
                    MicStatusDelay1000Coroutine().run()
                }
                updateUI()
            }
        }
    }


    fun applyToSpeak() {
        val msg_id = System.currentTimeMillis().toString()

        // Internet talk requests go to the server first and then over Wi‑Fi. The LAN branch
        // instead stops at once when already recording.
        if(isInternet) {//互联网通话
            val tcpServerCallback =
                fun(params: Map<String, String>, avDevice: Device) {
                    // Reply rule on msg.data field 126: equal to this app's token starts the
                    // microphone stream, empty stops it if it is running, and any other non-empty
                    // value shows app_text40067. A missing message or field does nothing.
                    JSONObject.parseObject(params["message"])?.run {
                        getJSONObject("msg")?.getJSONObject("data")?.getString("126")?.run {
                            if (AppParams.token == this) {
                                avService?.run {
                                            startRecordStream()//发送语音流数据
                                        updateUI()

                                }

                            } else if (this.equals(""))//关闭录制语音
                            {
                                avService?.run {
                                    if (isRecord) {
                                            stopRecordStream()
                                    }
                                    updateUI()
                                }

                            } else {
                                if (length > 0) {
                                    val s = getString(R.string.app_text40067)//提示窗提示内容
                                    showTisDialogMis(s)
                                }
                            }
                        }
                    }
                }

            // The server listener is registered before the sends, so an early reply still finds
            // it.
            NetApi.addServerSendMessageToClientListener(lifecycle,avDevice!!.deviceId!!, tcpServerCallback)
            rxLifeScope.launch({
                avService?.run {
                    // The request mirrors isRecord: an empty 126 asks to stop, and 126 equal to
                    // the token asks to start.
                    if (isRecord){//发送关闭语音指令
                        avDevice.sendMessageToServer(
                            avDevice.getToServerPublish(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}"
                            ), msg_id
                        )
                    }else{//发送开启语音指令
                        avDevice.sendMessageToServer(
                            avDevice.getToServerPublish(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"${AppParams.token}\"},\"attr\":[125,126]}"
                            ), msg_id
                        )
                    }
                }
            }, null, null,{
                rxLifeScope.launch {
                    // After the server send ends, the handler is passed to
                    // ApplyToSpeakSendCoroutine in a new coroutine.
                    ApplyToSpeakSendCoroutine(this@AudioVideoActivity, tcpServerCallback).run()

                }
            } )

            // The Wi‑Fi copy follows the same rule with the same id. No Wi‑Fi listener is
            // registered on this path, so replies are read only from the server.
            rxLifeScope.launch({
                avService?.run {
                    if (isRecord){//发送关闭语音指令
                        avDevice.sendMessageToWifi(
                            avDevice.getWifiCmdOrder(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}",
                                msg_id
                            ), msg_id
                        )
                    }else{//发送开启语音指令
                        avDevice.sendMessageToWifi(
                            avDevice.getWifiCmdOrder(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"${AppParams.token}\"},\"attr\":[125,126]}",
                                msg_id
                            ), msg_id
                        )
                    }
                }

            }, null, null,{
                ApplyToSpeakEmptyLambda()
            } )



        }else{//局域网通话
            // On LAN, an active recording is stopped locally at once, and nothing is sent to the
            // device.
            avService?.run {
                if (isRecord) {
                    stopRecordStream()
                    updateUI()
                    return
                }
            }
            // Same reply rule as the internet handler above.
            val tcpServerCallback =
                fun(params: Map<String, String>, avDevice: Device) {
                    JSONObject.parseObject(params["message"])?.run {
                        getJSONObject("msg")?.getJSONObject("data")?.getString("126")?.run {
                            if (AppParams.token == this) {
                                avService?.run {
                                            startRecordStream()
                                        updateUI()

                                }
                            } else if (this.equals(""))//关闭录制语音
                            {
                                avService?.run {
                                    if (isRecord) {
                                        stopRecordStream()
                                    }
                                    updateUI()
                                }

                            } else {
                                if (length > 0) {
                                    val s = getString(R.string.app_text40067)//提示窗提示内容
                                    showTisDialogMis(s)
                                }
                            }
                        }
                    }
                }
            // The LAN reply is the frame the server relays as "message": it is handled the same way.
            val messageCallback = fun(json: JSONObject, dev: Device) {
                tcpServerCallback(mapOf("message" to json.toJSONString()), dev)
            }
            NetApi.addWifiDeviceSendMessageToClientListener( lifecycle,avDevice!!.deviceId!!, messageCallback)
            rxLifeScope.launch({
                avService?.run {
                    if (isRecord){//发送关闭语音指令
                        avDevice.sendMessageToWifi(
                            avDevice.getWifiCmdOrder(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}",
                                msg_id
                            ), msg_id
                        )
                    }else{//发送开启语音指令
                        avDevice.sendMessageToWifi(
                            avDevice.getWifiCmdOrder(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"${AppParams.token}\"},\"attr\":[125,126]}",
                                msg_id
                            ), msg_id
                        )
                    }
                }

            }, null, null,{
                // The listener stays for 1 s after the send so a late reply still reaches
                // messageCallback. The wait runs in a coroutine, so this lambda does not block.
                rxLifeScope.launch {
                    delay(1000)
                    NetApi.rmWifiDeviceSendMessageToClientListener(
                        avDevice!!.deviceId!!,
                        messageCallback
                    )
                }


            } )
            // The server copy goes second on LAN, and its listener is removed 1 s after that send
            // ends, like the Wi‑Fi listener.
            NetApi.addServerSendMessageToClientListener(lifecycle,avDevice!!.deviceId!!, tcpServerCallback)
            rxLifeScope.launch({
                avService?.run {
                    if (isRecord){//发送关闭语音指令
                        avDevice.sendMessageToServer(
                            avDevice.getToServerPublish(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}"
                            ), msg_id
                        )
                    }else{//发送开启语音指令
                        avDevice.sendMessageToServer(
                            avDevice.getToServerPublish(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"${AppParams.token}\"},\"attr\":[125,126]}"
                            ), msg_id
                        )
                    }
                }
            }, null, null,{

                rxLifeScope.launch {
                    delay(1000)
                    NetApi.rmServerSendMessageToClientListener(
                        avDevice!!.deviceId!!,
                        tcpServerCallback
                    )
                }


            })
        }


    }

    fun applyToStopSpeaking() {
        // Always asks to stop with an empty 126, whatever isRecord is. The internet handler
        // redraws only when it actually stopped a recording, while the LAN handler redraws on any
        // empty reply.
        if(isInternet) {//互联网通话
            val tcpServerCallback =
                fun(params: Map<String, String>, avDevice: Device) {
                    JSONObject.parseObject(params["message"])?.run {
                        getJSONObject("msg")?.getJSONObject("data")?.getString("126")?.run {
                                if (this.equals(""))//关闭录制语音
                            {
                                avService?.run {
                                    if (isRecord) {
                                        stopRecordStream()
                                        updateUI()
                                    }
                                }

                            }
                        }
                    }
                }
            NetApi.addServerSendMessageToClientListener(lifecycle,avDevice!!.deviceId!!, tcpServerCallback)
            val msg_id = System.currentTimeMillis().toString()
            rxLifeScope.launch({
                avDevice.sendMessageToServer(
                    avDevice.getToServerPublish(
                        3,
                        "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}"
                    ), msg_id
                )
            }, null, null,{
                // The listener is kept 2 s after the send, twice the wait used in applyToSpeak.
                rxLifeScope.launch {
                    delay(2000)
                    NetApi.rmServerSendMessageToClientListener(avDevice!!.deviceId!!, tcpServerCallback)
                }

            } )
            rxLifeScope.launch({
                // The Wi‑Fi copy uses the same id, but no Wi‑Fi listener is added, so replies come
                // only through the server listener.
                avDevice.sendMessageToWifi(
                    avDevice.getWifiCmdOrder(
                        3,
                        "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}",
                        msg_id
                    ), msg_id
                )
            }, null, null,{
                ApplyToStopSpeakingEmptyLambda5()

            } )


        }else{//局域网通话


            // LAN order: the Wi‑Fi copy is sent first; then the server listener is registered and
            // the server copy is sent, with the listener dropped 2 s after that send ends.
            val msg_id = System.currentTimeMillis().toString()
            rxLifeScope.launch({
                avDevice.sendMessageToWifi(
                    avDevice.getWifiCmdOrder(
                        3,
                        "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}",
                        msg_id
                    ), msg_id
                )
            }, null, null,{
                ApplyToStopSpeakingEmptyLambda8()

            } )
            val tcpServerCallback =
                fun(params: Map<String, String>, avDevice: Device) {
                    JSONObject.parseObject(params["message"])?.run {
                        getJSONObject("msg")?.getJSONObject("data")?.getString("126")?.run {


                          if (this.equals(""))//关闭录制语音
                            {
                                avService?.run {
                                    if (isRecord) {
                                        stopRecordStream()
                                    }
                                    updateUI()
                                }

                            }
                        }
                    }
                }
            NetApi.addServerSendMessageToClientListener(lifecycle,avDevice!!.deviceId!!, tcpServerCallback)

            rxLifeScope.launch({
                avService?.run {
                        avDevice.sendMessageToServer(
                            avDevice.getToServerPublish(
                                3,
                                "{\"data\":{\"125\":\"${AppParams.token}\",\"126\":\"\"},\"attr\":[125,126]}"
                            ), msg_id
                        )
                }
            }, null, null,{
                rxLifeScope.launch {
                    delay(2000)
                    NetApi.rmServerSendMessageToClientListener(avDevice!!.deviceId!!, tcpServerCallback)
                }
            } )
        }


    }



    fun showTisDialogMis(dialogContent:String){
        // Same show-once check and timed dismiss as showTisDialog, but the caller supplies the
        // text, such as app_text40067 from the talk reply handlers.
        runOnUiThread {
            if( tisDialog!=null) {
                if (tisDialog!!.isShowing)
                    return@runOnUiThread
            }
            tisDialog= AlertCommonDialog(this,null,null,dialogContent).apply {
                setBackPressEnable(true)
                showPopupWindow()

            }

            // Same pattern: the dialog is dismissed two seconds later (ShowTisDialogMisDelayCoroutine).
            rxLifeScope.launch {
                withContext(Dispatchers.IO){
                    ShowTisDialogMisDelayCoroutine().run()
                }
                tisDialog!!.dismiss(true)
            }

        }
    }




}
