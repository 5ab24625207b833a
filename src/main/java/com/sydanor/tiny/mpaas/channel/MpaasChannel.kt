/*
 * Opens mPaaS tiny apps from the host and serves as a base H5 plugin for subclasses to extend.
 * open first makes sure the framework is initialised and installs a view provider whose title bar
 * is remembered weakly for close. It then takes one of three paths: the IDE debug QR launch, a
 * direct start when the app is already installed, or download then install then start, with each
 * step reported through the progress callback. Outside the debug path, open ends by asking for an
 * update of all apps. Outgoing messages go to the top H5 page's bridge, and onInitialize attaches
 * the lifecycle hooks once.
 */
package com.sydanor.tiny.mpaas.channel

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.framework.quinoxless.QuinoxlessFramework
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5CoreNode
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.alipay.mobile.h5container.api.H5Plugin
import com.alipay.mobile.h5container.service.H5Service
import com.alipay.mobile.nebula.appcenter.download.H5DownloadRequest
import com.alipay.mobile.nebula.provider.H5AppProvider
import com.alipay.mobile.nebula.provider.H5ViewProvider
import com.alipay.mobile.nebula.view.H5NavMenuView
import com.alipay.mobile.nebula.view.H5PullHeaderView
import com.alipay.mobile.nebula.view.H5TitleView
import com.alipay.mobile.nebula.view.H5WebContentView
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.tryCatch
import com.sydanor.tiny.init.TinyInitImpl
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.sydanor.tiny.mpaas.utils.OverallUtil
import com.sydanor.tiny.mpaas.view.load.BaseMPTinyBaseIntermediateLoadingView
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView
import com.sydanor.tiny.mpaas.view.nav.TinyNavigationBar
import com.mpaas.framework.adapter.api.MPFramework
import com.mpaas.mas.adapter.api.MPLogger
import com.mpaas.nebula.adapter.api.MPNebula
import com.mpaas.nebula.adapter.api.MPTinyHelper
import com.mpaas.nebula.adapter.api.MpaasNebulaDownloadCallback
import com.mpaas.nebula.adapter.api.MpaasNebulaInstallCallback
import com.mpaas.nebula.adapter.api.MpaasNebulaUpdateCallback
import com.tencent.bugly.crashreport.CrashReport
import java.lang.ref.WeakReference

/**
 * Base channel: handleEvent and interceptEvent both return false here, and subclasses add
 * behaviour through the open lifecycle hooks and onAcceptMessageFromTiny.
 */
abstract class MpaasChannel : H5Plugin {

    /**
     * Set each time the provider builds a title view and read by close through
     * getCacheCustomTitleNav. Being weak, it does not keep the view alive after the page is gone.
     */
    private var titleViewWrf: WeakReference<H5TitleView>? = null

    /**
     * Makes the lifecycle observer and onCreate run once per channel instance, even if
     * onInitialize is called again.
     */
    private var isInitLifecycleCallback = false

    companion object {
        /**
         * tiny小程序固定事件值 不能随意改变 否则事件不生效
         */
        val SEND_CMD = "sendCmd"
        val SEND_BLE = "sendMpaasBle"
        val BLE_NATIVETOJS_CALLJSMPAASBLE = "callJsMpaasBle"
        val SET_COLOR = "SetColor"

        /**
         * 为小程序后台跳转为web页面通道
         */
        val SEND_TOWEB = "toWeb"
    }

    /**
     * 打开小程序 存在下载过程
     * @param queryParams query请求参数
     * @param openProgressCallback 打开进度回调
     * @param customTitleView 自定义标题栏
     */
    fun open(
        appId: String,
        queryParams: String,
        userId: String,
        customTitleView: H5TitleView? = null,
        openProgressCallback: (progress: Int, state: TinyOpenState) -> Unit = { progress: Int, state: TinyOpenState -> }
    ) {
        // tryCatch swallows an init failure, so open carries on either way.
        if (!QuinoxlessFramework.initSuccess()) {
            tryCatch { QuinoxlessFramework.init() }
        }
        // The provider is replaced on every open, so the customTitleView of the latest call
        // decides the title bar. Only the title view is supplied, and the other factories return
        // null.
        MPNebula.setCustomViewProvider(object : H5ViewProvider {
            override fun createNavMenu(): H5NavMenuView? {
                return null
            }

            override fun createPullHeaderView(context: Context, viewGroup: ViewGroup): H5PullHeaderView? {
                return null
            }

            override fun createTitleView(context: Context): H5TitleView {
                val titleView = when {
                    customTitleView != null -> customTitleView
                    else -> getCustomTitleNav()
                }
                // Remember the created title so close can reach it later.
                titleViewWrf = WeakReference(titleView)
                return titleView
            }

            override fun createWebContentView(context: Context): H5WebContentView? {
                return null
            }
        })
        // The same bundle is passed to every launch path below, the debug QR launch included.
        val bundle = Bundle().also {
            it.putString("query", queryParams)
            it.putBoolean("needAnimInTiny", true)
        }
        // Needs both the debug flag and a URI. The early return skips the loading view, the
        // install check and the update-all request.
        if (MpaasApi.isTinyDebug && MpaasApi.tinyDebugUri != null) {
            var mTinyHelperInstance = MPTinyHelper.getInstance()
            mTinyHelperInstance.setTinyAppVHost("vhost.example")   //本地调试要加入
            MPLogger.setUserId("debug_user")
            mTinyHelperInstance.launchIdeQRCode(MpaasApi.tinyDebugUri, bundle)
            return
        }

        // Set before any startApp call below so the intermediate loading page uses the subclass's
        // class.
        MPTinyHelper.getInstance().setLoadingViewClass(getLoadTinyViewClass())

        //检查小程序是否存在
        var h5AppProvider: H5AppProvider? = MpaasApi.h5AppProvider
        // With no provider, nothing is opened and the callback never fires; only the update-all
        // request runs.
        h5AppProvider?.let {

            // Download when no version is recorded, or when the recorded version is not installed.
            // Example: getVersion returns "1.0" but isInstalled is false, so the download path
            // runs.
            if (it.getVersion(appId).isNullOrBlank() || !it.isInstalled(appId, it.getVersion(appId))) {//小程序不存在 开启下载任务
                //请求安装小程序->下载小程序->安装小程序->打开小程序
                openProgressCallback.invoke(0, TinyOpenState.REQUEST_UPDATEING)
                // On success the progress callback sees 0 REQUEST_UPDATEING, then 50
                // DOWLOAD_SUCCESS, 90 INSTALLING and finally 100 INSTALL_SUCCESS.
                MPNebula.downloadApp(appId, object : MpaasNebulaDownloadCallback() {
                    // This callback, and onFinish below, each start an install with a fresh
                    // install callback, so each one has its own opened flag.
                    override fun onAppHasDownloaded(appId: String?, version: String?) {
                        super.onAppHasDownloaded(appId, version)
                        Lg.d("小程序:onAppHasDownloaded $appId,$version")
                        openProgressCallback.invoke(50, TinyOpenState.DOWLOAD_SUCCESS)
                        openProgressCallback.invoke(90, TinyOpenState.INSTALLING)
                        MPNebula.installApp(appId, object : MpaasNebulaInstallCallback() {
                            // onAppHasInstalled and a successful onResult can both arrive; the
                            // flag lets only the first of them start the app.
                            private var opened = false

                            override fun onAppHasInstalled(appId: String?, version: String?) {
                                super.onAppHasInstalled(appId, version)
                                Lg.d("小程序:onAppHasInstalled $appId,$version")
                                if (opened) return
                                opened = true
                                openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                openTiny(userId, appId, bundle)
                            }

                            override fun onResult(success: Boolean, isPatch: Boolean) {
                                super.onResult(success, isPatch)
                                Lg.d("小程序:onResult success:$success,isPatch:$isPatch")
                                // Failure is reported whether or not the app was already opened,
                                // and it does not change opened.
                                if (!success) {
                                    openProgressCallback.invoke(0, TinyOpenState.INSTALL_FAIL)
                                    return
                                }
                                if (opened) return
                                opened = true
                                openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                openTiny(userId, appId, bundle)
                            }
                        })
                    }

                    // Runs the same install sequence as onAppHasDownloaded.
                    override fun onFinish(request: H5DownloadRequest?, savePath: String?) {
                        super.onFinish(request, savePath)
                        Lg.d("小程序:onFinish $savePath")
                        openProgressCallback.invoke(50, TinyOpenState.DOWLOAD_SUCCESS)
                        openProgressCallback.invoke(90, TinyOpenState.INSTALLING)
                        MPNebula.installApp(appId, object : MpaasNebulaInstallCallback() {
                            private var opened = false

                            override fun onAppHasInstalled(appId: String?, version: String?) {
                                super.onAppHasInstalled(appId, version)
                                Lg.d("小程序:onAppHasInstalled $appId,$version")
                                if (opened) return
                                opened = true
                                openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                openTiny(userId, appId, bundle)
                            }

                            override fun onResult(success: Boolean, isPatch: Boolean) {
                                super.onResult(success, isPatch)
                                Lg.d("小程序:onResult success:$success,isPatch:$isPatch")
                                if (!success) {
                                    openProgressCallback.invoke(0, TinyOpenState.INSTALL_FAIL)
                                    return
                                }
                                if (opened) return
                                opened = true
                                openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                openTiny(userId, appId, bundle)
                            }
                        })
                    }

                    // Download progress is only logged and is not passed to openProgressCallback.
                    override fun onProgress(request: H5DownloadRequest?, progress: Int) {
                        super.onProgress(request, progress)
                        Lg.d("小程序:onProgress $progress")
                    }

                    override fun onFailed(
                        request: H5DownloadRequest?,
                        errorCode: Int,
                        errorMsg: String?
                    ) {
                        super.onFailed(request, errorCode, errorMsg)
                        //下载失败的补偿方案
                        if (it.getVersion(appId).isNullOrBlank()) {//小程序未安装 下载失败
                            openProgressCallback.invoke(0, TinyOpenState.DOWLOAD_FAIL)
                        } else if (MPNebula.deleteAppInfo(appId, it.getVersion(appId))) {
                            if (!it.getVersion(appId).isNullOrBlank()) {
                                openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                openTiny(userId, appId, bundle)
                            } else {
                                openProgressCallback.invoke(0, TinyOpenState.DOWLOAD_FAIL)
                            }
                        } else {
                            openProgressCallback.invoke(0, TinyOpenState.DOWLOAD_FAIL)
                        }
                        // The failure goes to both the crash reporter and the mPaaS log. tryCatch
                        // keeps a reporting error from escaping the callback.
                        tryCatch {
                            CrashReport.postCatchedException(Throwable("日志内容--MpaasChannel--${OverallUtil.errorFormpassUrl}---errorCode:${errorCode}---需要上报errorMsg:${errorMsg}"))
                            MPLogger.error("MPLogger", "日志内容--MpaasChannel--${OverallUtil.errorFormpassUrl}---errorCode:${errorCode}---需要上报errorMsg:${errorMsg}")
                        }

                    }
                })
            } else {//小程序存在
                // Already installed, so progress jumps straight to 100 and the app starts at once.
                openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                openTiny(userId, appId, bundle)
            }
        }
        //小程序更新
        MPNebula.updateAllApp(object : MpaasNebulaUpdateCallback() {
            override fun onResult(success: Boolean, isLimit: Boolean) {
                super.onResult(success, isLimit)
                Lg.d("请求更新所有小程序:success->" + success + " isLimit->" + isLimit)
            }
        }, false)
    }

    /**
     * 打开小程序
     */
    private fun openTiny(
        userId: String,
        appId: String?,
        bundle: Bundle
    ) {
        // The logger user id is set after startApp is called.
        MPNebula.startApp(appId, bundle)
        MPLogger.setUserId(userId)
        Lg.d("MPLogger.setUserId------:${userId}")
    }

    /**
     * 打开小程序 params 拼接为 key=value 形式的query参数
     */
    fun open(
        appId: String,
        params: Map<String, String>,
        userId: String,
        customTitleView: H5TitleView? = null,
        openProgressCallback: (progress: Int, state: TinyOpenState) -> Unit = { progress: Int, state: TinyOpenState -> }
    ) {
        // Each entry becomes key=value&, and the trailing & is then removed. Example: {a=1, b=2}
        // gives "a=1&b=2", and an empty map gives "". Keys and values are not encoded.
        val param = StringBuffer().also {
            params.entries.forEach { param ->
                it.append("${param.key}=${param.value}&")
            }
        }
        open(
            appId, param.removeSuffix("&").toString(),
            userId, customTitleView, openProgressCallback
        )
    }

    /**
     * 关闭小程序
     */
    fun close(

    ) {
        // Works only while the weakly held title view is still alive and is a BaseAbsTitleView;
        // otherwise nothing happens.
        getCacheCustomTitleNav()?.close()
    }

    /**
     * Parses the string with fastjson and forwards it to the JSONObject overload with the same
     * action.
     */
    fun sendMessageToTiny(json: String, action: String = "getDeviceData") {
        val obj = JSON.parseObject(json)
        sendMessageToTiny(obj, action)
    }

    fun sendMessageToTiny(obj: JSONObject, action: String = "getDeviceData") {
        // Looks up the H5 service and takes its top page. With no page on top, the message is
        // dropped without notice.
        val h5Page = (MPFramework.getExternalService(H5Service::class.java.name) as H5Service)
            .topH5Page ?: return
        // Sends the payload under the action name with no callback, so no reply is awaited.
        h5Page.bridge.sendDataWarpToWeb(action, obj, null)
    }

    override fun onInitialize(coreNode: H5CoreNode?) {
        // Read the flag before setting it, so only the first call passes the check.
        val needCallBack = !isInitLifecycleCallback
        isInitLifecycleCallback = true
        if (needCallBack) {
            val topActivity = ActivityUtils.getTopActivity()
            // The observer is added only when the top activity is a LifecycleOwner, but onCreate
            // below runs in either case.
            if (topActivity != null && topActivity is LifecycleOwner) {
                topActivity.lifecycle.addObserver(object : LifecycleEventObserver {
                    // Maps ON_DESTROY, ON_STOP and ON_RESUME to the hooks; other events are
                    // ignored.
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            onDestory()


                        } else if (event == Lifecycle.Event.ON_STOP) {
                            onStop()
                        } else if (event == Lifecycle.Event.ON_RESUME) {
                            onResume()
                        }
                    }
                })

            }
            onCreate()
        }
    }


    /**
     * 设置通道的信息
     */
    override fun onPrepare(filter: H5EventFilter?) {

    }

    /**
     * Returning false leaves the event unhandled by this base class.
     */
    override fun handleEvent(event: H5Event?, context: H5BridgeContext?): Boolean {
        return false
    }

    /**
     * Returning false lets events pass on without being intercepted.
     */
    override fun interceptEvent(event: H5Event?, context: H5BridgeContext?): Boolean {
        return false
    }

    /**
     * 创建的时候的时候注册
     */
    open fun onCreate() {

    }

    open fun onResume() {

    }

    open fun onStop() {

    }

    override fun onRelease() {

    }

    /**
     * Clears the title reference, so after this close has no effect.
     */
    open fun onDestory() {
        titleViewWrf?.clear()
    }

    /**
     * Returns null when there is no reference, when the view has been collected, or when the view
     * is a plain H5TitleView.
     */
    protected fun getCacheCustomTitleNav(): BaseAbsTitleView? {
        return titleViewWrf?.get()?.run {
            if (this is BaseAbsTitleView) {
                this
            } else {
                null
            }
        }
    }

    /**
     * 获取tiny自定义标题
     */
    open fun getCustomTitleNav(): BaseAbsTitleView {
        // Default title bar when open receives no customTitleView, built on TinyInitImpl.context
        // rather than the activity context passed to createTitleView.
        return TinyNavigationBar(TinyInitImpl.context)
    }

    /**
     * 获取中间加载页面
     */
    open fun getLoadTinyViewClass(): Class<BaseMPTinyBaseIntermediateLoadingView> {
        // Default loading page class; subclasses may return their own class.
        return BaseMPTinyBaseIntermediateLoadingView::class.java
    }

    /**
     * Subclasses must implement this, taking the H5 event and bridge context and returning a
     * JSONObject.
     */
    abstract fun onAcceptMessageFromTiny(event: H5Event, context: H5BridgeContext): JSONObject




}
