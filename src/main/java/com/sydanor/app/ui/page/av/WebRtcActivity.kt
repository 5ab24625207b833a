/*
 * Shows a call page in a full-screen GeckoView and ends the call on the paired device when the
 * user leaves. onCreate reads the page address and title from the launching intent, reuses or
 * creates the process-wide Gecko runtime, sets progress, navigation and permission delegates on
 * one session, then opens the session and loads the page. The page steers the activity through
 * load requests whose address contains "#close" (hang up and finish) or "#rotateTrue" (toggle the
 * title bar). When the call device is a WifiBleDevice, the hang-up goes to the server and over
 * Wi-Fi from the header back button or the "#close" request, or else from onDestroy; hangUpSent
 * keeps onDestroy from repeating it. Media and content permissions are granted only to pages that
 * share the call page's scheme and authority.
 */
package com.sydanor.app.ui.page.av

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.sydanor.app.R

import com.sydanor.app.AppParams
import com.sydanor.app.lib.utils.ParamsUtils
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.WifiBleDevice
import com.gyf.immersionbar.ImmersionBar

import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebRequestError

class WebRtcActivity : AppCompatActivity() {
    companion object {
        /**
         * Held in the companion so that once it is set, later instances of this activity in the
         * process reuse the same runtime instead of building another.
         */
        var sRuntime: GeckoRuntime? = null
    }

    /**
     * Address of the call page, taken in onCreate from the "url" intent extra (an empty string if
     * absent); isCallPage compares every permission request against it.
     */
    lateinit var url: String
    var title = ""
    lateinit var titleCon: LinearLayout
    lateinit var headTitle: TextView
    lateinit var headBack: ImageView

    lateinit var webView: GeckoView
    /**
     * Created with the activity but usable only after onCreate opens it on sRuntime; the hang-up
     * paths close it, and onDestroy closes it again.
     */
    val session = GeckoSession()
    /**
     * Set to true once the back button or a "#close" request has sent the hang-up, so onDestroy
     * does not send it a second time.
     */
    private var hangUpSent = false

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putString("url", url)
        outState.putString("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_web_rtc)
        //状态栏字体为深色，增加占位布局避免遮挡视图内容
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(findViewById(R.id.head_full_screen))
            .init()

        // Stores an empty string under the current call device key and marks a call as active;
        // onDestroy sets calling back to false.
        ParamsUtils.avMpaasCall.put(ParamsUtils.webRtcCallDevice, "")
        ParamsUtils.calling = true
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url", "")
            title = savedInstanceState.getString("title", "")
        }

        // A missing extra gives an empty string, so the header title below is then blank.
        url = intent.getStringExtra("url") ?: ""
        title = intent.getStringExtra("title") ?: ""

        titleCon = findViewById(R.id.title_con)
        webView = findViewById(R.id.webView)

        headTitle = findViewById(R.id.head_title)
        headBack = findViewById(R.id.head_back)
        headTitle.text = title
        Log.i(
            "WebRtcActivity: ",
            "title的值：" + intent.getStringExtra("title") + "默认值：" + title
        )
        // Only the first onCreate that finds sRuntime null builds the runtime, so the settings
        // below take effect only for that runtime.
        if (null == sRuntime) {
            val builder = GeckoRuntimeSettings.Builder()
                .allowInsecureConnections(GeckoRuntimeSettings.ALLOW_ALL) // HTTP and HTTPS
                .javaScriptEnabled(true) // Enable JavaScript
                .doubleTapZoomingEnabled(false) // Disable double-tap zoom
                .inputAutoZoomEnabled(false) // Disable autozoom
                .forceUserScalableEnabled(false) // Don't force pinch-to-zoom
                .aboutConfigEnabled(true) // Allow browsing about:config
                .loginAutofillEnabled(true) // Prompt to save login
                .webManifest(true) // Enable Web Manifest Support
                .consoleOutput(true) // Log JS console output to Android log
                .remoteDebuggingEnabled(false) // Disable remote debugging
                .debugLogging(false)
            sRuntime = GeckoRuntime.create(this, builder.build())
            Log.i("WebRtcActivity: ", "创建了runtime")
        }

        session.settings.apply {
            allowJavascript = true
            userAgentMode = GeckoSessionSettings.USER_AGENT_MODE_MOBILE
        }
        // If the call device is a WifiBleDevice, this sends the hang-up and closes the session
        // before finishing; for any other device it only finishes, and onDestroy then skips the
        // hang-up for the same reason.
        headBack.setOnClickListener {
            val webRtcDevice = DeviceManage.findDeviceById(ParamsUtils.webRtcCallDevice)
            //挂断电话
            if (webRtcDevice is WifiBleDevice) {
                // The millisecond timestamp is the message id for both the server copy and the
                // Wi-Fi copy of the same hang-up, so the two share one id.
                val msgId = System.currentTimeMillis().toString()
                hangUpSent = true

                // The same JSON body goes out twice, once published to the server and once as
                // Wi-Fi command 3; it carries the call's session id under "110" and the app token
                // under "125", and "attr" lists the keys present in "data".
                webRtcDevice.sendMessageToServer(
                    webRtcDevice.getToServerPublish(3,
                        "{\"data\":{\"110\":\"" + ParamsUtils.webRtcSessionId + "\",\"113\":1,\"125\":\"" + AppParams.token + "\"},\"attr\":[110,113,125]}"
                ), msgId)
                webRtcDevice.sendMessageToWifi(
                    webRtcDevice.getWifiCmdOrder(
                        3,
                        "{\"data\":{\"110\":\"" + ParamsUtils.webRtcSessionId + "\",\"113\":1,\"125\":\"" + AppParams.token + "\"},\"attr\":[110,113,125]}" ,msgId
                    ), msgId
                )
                session.close()
            }
            finish()
        }

        session.panZoomController.isLongpressEnabled = false

        session.progressDelegate = object :
            GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) {
                Log.i("WebRtcActivity: ", "uri的值：" + url)
                super.onPageStart(session, url)
            }

            override fun onPageStop(session: GeckoSession, success: Boolean) {
                super.onPageStop(session, success)
            }

            override fun onProgressChange(session: GeckoSession, progress: Int) {
                super.onProgressChange(session, progress)
            }

            override fun onSecurityChange(
                session: GeckoSession,
                securityInfo: GeckoSession.ProgressDelegate.SecurityInformation
            ) {
                super.onSecurityChange(session, securityInfo)
            }

            override fun onSessionStateChange(
                session: GeckoSession,
                sessionState: GeckoSession.SessionState
            ) {
                super.onSessionStateChange(session, sessionState)
            }
        }

        // A local flag captured by the navigation delegate; it starts false on each onCreate and
        // flips on every "#rotateTrue" request.
        var rorateH = false

        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onLocationChange(
                session: GeckoSession,
                url: String?,
                perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>
            ) {
                Log.i("WebRtcActivity: ", "uri的值：" + url)
                super.onLocationChange(session, url, perms)
            }

            override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
                super.onCanGoBack(session, canGoBack)
            }

            override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
                super.onCanGoForward(session, canGoForward)
            }

            override fun onLoadRequest(
                session: GeckoSession,
                request: GeckoSession.NavigationDelegate.LoadRequest
            ): GeckoResult<AllowOrDeny>? {
                Log.i("WebRtcActivity: ", "uri的值：" + request)

                // The match is case-insensitive and can occur anywhere in the address, so any load
                // containing "#close" sends the hang-up and finishes the activity; hangUpSent is
                // set so onDestroy does not send again.
                if (request.uri.contains("#close", true)) {
                    session.goBack()
                    val webRtcDevice = DeviceManage.findDeviceById(ParamsUtils.webRtcCallDevice)
                    //挂断电话
                    if (webRtcDevice is WifiBleDevice) {
                        val msgId = System.currentTimeMillis().toString()
                        hangUpSent = true

                        webRtcDevice.sendMessageToServer(
                            webRtcDevice.getToServerPublish(3,
                                "{\"data\":{\"110\":\"" + ParamsUtils.webRtcSessionId + "\",\"113\":1,\"125\":\"" + AppParams.token + "\"},\"attr\":[110,113,125]}"
                        ), msgId)
                        webRtcDevice.sendMessageToWifi(
                            webRtcDevice.getWifiCmdOrder(
                                3,
                                "{\"data\":{\"110\":\"" + ParamsUtils.webRtcSessionId + "\",\"113\":1,\"125\":\"" + AppParams.token + "\"},\"attr\":[110,113,125]}" ,msgId
                            ), msgId
                        )
                        session.close()
                    }
                    finish()
                }


                // Each such request toggles the title bar: the first hides it, the second shows it
                // again, and so on. Denying the load keeps the page where it is, so the fragment
                // acts only as a signal to the app.
                if (request.uri.contains("#rotateTrue", true)) {
                    rorateH = !rorateH
                    if (rorateH){
                        titleCon.visibility = View.GONE
                    }else{
                        titleCon.visibility = View.VISIBLE
                    }
                    return GeckoResult.deny()
                }

                // Any other address gets the default delegate behaviour.
                return super.onLoadRequest(session, request)
            }

            override fun onSubframeLoadRequest(
                session: GeckoSession,
                request: GeckoSession.NavigationDelegate.LoadRequest
            ): GeckoResult<AllowOrDeny>? {
                return super.onSubframeLoadRequest(session, request)
            }

            override fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession>? {
                return super.onNewSession(session, uri)
            }

            override fun onLoadError(session: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String>? {
                return super.onLoadError(session, uri, error)
            }
        }

        session.permissionDelegate = object : GeckoSession.PermissionDelegate{


            // Passes a Gecko request for Android permissions only when the app already holds every
            // listed permission; a null or empty list passes the all() check and is granted.
            override fun onAndroidPermissionsRequest(
                session: GeckoSession,
                permissions: Array<out String>?,
                callback: GeckoSession.PermissionDelegate.Callback
            ) {
                // Only what the user has already granted the app is passed on
                if (permissions.orEmpty().all { ContextCompat.checkSelfPermission(this@WebRtcActivity, it) == PackageManager.PERMISSION_GRANTED }) {
                    callback.grant()
                } else {
                    callback.reject()
                }
            }

            // Because isCallPage compares only scheme and authority, a page reached by navigation
            // on the same scheme, host and port still counts as the call page here.
            override fun onContentPermissionRequest(
                session: GeckoSession,
                perm: GeckoSession.PermissionDelegate.ContentPermission
            ): GeckoResult<Int>? {
                // Only the call page this activity opened, not a page it navigated to, is allowed
                if (!isCallPage(perm.uri)) return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY)
                return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW)
            }

            override fun onMediaPermissionRequest(
                session: GeckoSession,
                uri: String,
                video: Array<out GeckoSession.PermissionDelegate.MediaSource>?,
                audio: Array<out GeckoSession.PermissionDelegate.MediaSource>?,
                callback: GeckoSession.PermissionDelegate.MediaCallback
            ) {
                // For the call page, the first offered video source and the first offered audio
                // source are granted; a null array passes null for that kind of media.
                if (!isCallPage(uri)) return callback.reject()
                callback.grant(video?.get(0), audio?.get(0))
            }
        }

        if( null == sRuntime){
            Log.i("WebRtcActivity: ", "sRuntime为空")
        }
        // The session is opened on the shared runtime before it is attached to the view and
        // loaded, and all delegates are already set, so the first load of url passes through them.
        session.open(sRuntime!!)
        webView.setSession(session)
        session.loadUri(url) //加载一个网页
    }

    /** Whether [uri] has the scheme, host and port of the call page in [url]. */
    private fun isCallPage(uri: String?): Boolean {
        // A null uri returns false before any parsing. Paths, queries and fragments are ignored:
        // an https address on the same host and port as url matches whatever its path is, while
        // the same host over http or on another port does not.
        val asked = Uri.parse(uri ?: return false)
        val callPage = Uri.parse(url)
        return asked.scheme == callPage.scheme && asked.authority == callPage.authority
    }

    /**
     * Consumes the hardware back key press, so the call cannot be left that way; the header back
     * button and the page's "#close" request remain the ways out.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event != null && event.action === KeyEvent.ACTION_DOWN)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs however the activity ends. It clears the calling flag, sends the hang-up if no earlier
     * path sent it and the device is a WifiBleDevice, and closes the session.
     */
    override fun onDestroy() {
        super.onDestroy()
        ParamsUtils.calling = false
        val webRtcDevice = DeviceManage.findDeviceById(ParamsUtils.webRtcCallDevice)
        //挂断电话
        if (!hangUpSent && webRtcDevice is WifiBleDevice) {
            val msgId = System.currentTimeMillis().toString()

            webRtcDevice.sendMessageToServer(
                webRtcDevice.getToServerPublish(3,
                    "{\"data\":{\"110\":\"" + ParamsUtils.webRtcSessionId + "\",\"113\":1,\"125\":\"" + AppParams.token + "\"},\"attr\":[110,113,125]}"
            ), msgId)
            webRtcDevice.sendMessageToWifi(
                webRtcDevice.getWifiCmdOrder(
                    3,
                    "{\"data\":{\"110\":\"" + ParamsUtils.webRtcSessionId + "\",\"113\":1,\"125\":\"" + AppParams.token + "\"},\"attr\":[110,113,125]}" ,msgId
                ), msgId
            )
        }
        session.close()

        finish()
    }
}
