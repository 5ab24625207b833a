/*
 * Shows a community web page in a lazily loaded fragment, with an address built from the
 * configured base URL plus query parameters for the logged-in user, a device count and the app
 * language. onLazyLoad restores the saved url and height, creates and configures the
 * NestScrollWebView, and calls updatePage, which fetches a fresh config first when no base URL is
 * known. A global layout listener on the activity's content view resizes the web container
 * whenever the visible window height changes, and onDestroyView removes it. onResume reloads only
 * when the rebuilt address differs from the stored url.
 */
package com.sydanor.app.ui.page.main.discovery

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R

import com.sydanor.app.AppParams
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getLoginInfo
import com.sydanor.app.lib.utils.isShareDevice
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.NestScrollWebView
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType

@LayoutId(R.layout.fragment_community_webview)
class CommunityWebViewFragment: BaseVmFragment() {

    @BindView(R.id.community_desc)
    private lateinit var communityDesc: TextView
    /**
     * Full container height, restored when the visible area grows again; saved across instance
     * state and replaced by the view's own height at lazy load when that is positive.
     */
    private var realHeight = 0

    private lateinit var webView: NestScrollWebView

    /**
     * Last address handed to the WebView; reloadPage compares against it to skip reloading an
     * unchanged page.
     */
    var url = AppParams.config?.communityUrl.getCommunityUrl()

    /**
     * Returned by the key listener after goBack: true consumes the back press, false lets the host
     * handle it too.
     */
    var isBackInteceptBackEvent = true

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", url)
        outState.putInt("realHeight", realHeight)
    }

    override fun onLazyLoad() {
        // A missing saved url comes back as an empty string, never null.
        instanceState?.apply {
            url = getString("url", "")
            realHeight = getInt("realHeight", 0)
        }

        // The WebView is created in code and added to webview_con at full size.
        webView = NestScrollWebView(requireContext())
        requireView().findViewById<ViewGroup>(R.id.webview_con).addView(
            webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Height is 0 if the view has not been laid out yet, so the restored value is kept in that
        // case.
        view?.apply {
            if (height > 0) {
                realHeight = height
            }
        }
        webView.settings.javaScriptEnabled = true

        webView.settings.useWideViewPort = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.settings.loadsImagesAutomatically = true
        webView.settings.setNeedInitialFocus(true)
        //设置自适应屏幕，两者合用
        webView.settings.useWideViewPort = true //将图片调整到适合webview的大小
        webView.settings.loadWithOverviewMode = true // 缩放至屏幕的大小
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = false
        webView.settings.setSupportZoom(true)
        webView.settings.allowFileAccess = true;

        webView.settings.allowFileAccessFromFileURLs = false;

        webView.settings.allowUniversalAccessFromFileURLs = false;

        webView.setWebChromeClient(OnLazyLoadWebChromeClient())
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                Lg.d("webView:onPageCommitVisible:${url}")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Lg.d("webView:onPageFinished:${url}")
            }

            // about:blank is loaded only by the error handler below, so skipping it keeps the
            // error text visible instead of hiding it again.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (url != BLANK_URL) {
                    communityDesc.visibility = View.INVISIBLE
                    Lg.d("webView:onPageStarted:${url}")
                    // Each real page start stamps the current time into endVideoListRefresh.
                    mainVM.endVideoListRefresh.value = System.currentTimeMillis()
                }
                Lg.d("跳转链接:${url}")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // 检查请求是否为主框架的请求
                if (request?.isForMainFrame == true) {
                    // Only main-frame failures replace the page with a blank one and show the
                    // error text; failed subresources leave the page alone.
                    view?.loadUrl(BLANK_URL)
                    communityDesc.text = getString(R.string.app_text2012)
                    communityDesc.isVisible = true
                }
                super.onReceivedError(view, request, error)
                Lg.d("webView:onReceivedError ${request?.isForMainFrame} ${request?.url}")
            }
        })

        webView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // 判断按下的是否为返回键
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack()
                    // History navigation happened either way; this only decides whether the event
                    // counts as consumed.
                    return@setOnKeyListener isBackInteceptBackEvent
                }
            }
            false
        }
        initSoftKeyOption()

        // Refresh state is forwarded only while discoveryPageIndex equals 1.
        webView.setRefreshStateListener {
            if (mainVM.discoveryPageIndex.value == 1) {
                mainVM.discoveryRefreshEnable.value = it
            }
        }

        updatePage()

        // Every emission reloads once; when the flag is true and discoveryPageIndex is 1,
        // updatePage runs a second time.
        mainVM.discoveryListRefresh.observe(viewLifecycleOwner) { isWillDelayRefresh ->
            updatePage()
            if (isWillDelayRefresh) {
                if (mainVM.discoveryPageIndex.value == 1) {
                    updatePage()
                }
            }
        }
    }

    /**
     * The base URL is read fresh from config; if it is null, the config is fetched in rxLifeScope
     * and reloadUrl ignores a still-null result, leaving the loading text shown.
     */
    private fun updatePage() {
        communityDesc.text = getResString(R.string.activity_result_loading)
        val url = AppParams.config?.communityUrl.getCommunityUrl()
        if (url == null) {
            rxLifeScope.launch {
                val configByCurrentDomain =
                    repository.getConfigByCurrentDomain()
                val newConfig = configByCurrentDomain.await()
                val reUrl = newConfig.communityUrl.getCommunityUrl()
                reloadUrl(reUrl)
            }
        } else {
            this@CommunityWebViewFragment.apply {
                reloadUrl(url)
            }
        }
    }

    private fun reloadUrl(linkurl: String?) {
        if (linkurl == null) return
        // url is recorded before loading so later reloadPage comparisons see the newest address.
        this@CommunityWebViewFragment.url = linkurl
        webView.loadUrl(linkurl)
    }

    private var softKeyContent: View? = null
    private var softKeyLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * The listener and its view are kept in fields so onDestroyView can unregister the same
     * instance.
     */
    private fun initSoftKeyOption() {
        activity?.run {
            val content = this.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                // requireView is safe to call here only because the listener is removed before the
                // view is destroyed.
                val contentView = requireView().findViewById<View>(R.id.webview_con)
                possiblyResizeChildOfContent(contentView)
            }
            softKeyContent = content
            softKeyLayoutListener = listener
            content?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
        }
    }

    private var beforeHeight = 0
    /**
     * Example: with beforeHeight 2000 and a visible frame of 1200 (keyboard shown), the container
     * gets 1200 minus 50dp in pixels; when the frame returns to 2000 it gets realHeight; an
     * unchanged height does nothing.
     */
    fun possiblyResizeChildOfContent(contextView: View) {

        val r = Rect()
        activity?.run {
            this.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
                ?.getWindowVisibleDisplayFrame(r)
        }
        // The visible display frame excludes the area covered by the soft keyboard.
        val h = r.bottom - r.top

        if (h != beforeHeight) {
            if (h <= beforeHeight) {
                contextView.layoutParams.also {
                    it.height = h - ScreenUtils.dip2px(50f)
                }
            } else {
                contextView.layoutParams.also {
                    it.height = realHeight
                }
            }
            contextView.parent.requestLayout()
            beforeHeight = h
        }
    }

    override fun onResume() {
        // Set before super.onResume so the next layout pass compares the visible frame against the
        // current view height.
        beforeHeight = view?.height ?: 0
        super.onResume()
        reloadPage()
    }

    private fun reloadPage() {
        // Returns without loading when no base URL is configured.
        val reUrl = AppParams.config?.communityUrl.getCommunityUrl() ?: return
        if (reUrl != url) {
            reloadUrl(reUrl)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        // Unregisters from the same view it was added to, then drops both references.
        softKeyLayoutListener?.let { softKeyContent?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        softKeyLayoutListener = null
        softKeyContent = null
        super.onDestroyView()
    }

    /**
     * A null base URL gives null, which callers treat as nothing to load; a missing login info or
     * config puts the text null into those parameters.
     */
    private fun String?.getCommunityUrl(): String? {
        if (this == null) return null
        val loginInfo = Repository.globalRepository.getLoginInfo()
        // Counts own BLE / WiFi-BLE devices (no shares or groups) plus every WiFi device
        var manySharedNum = 0
        for (i in 0 until DeviceManage.getAllDevice().size) {
            val device = DeviceManage.getAllDevice()[i]
            // Example: two own BLE devices, one shared BLE device and one shared WIFI device give
            // 3, since WIFI devices count regardless of sharing or grouping.
            if ((!device.isShareDevice()
                        && device is WifiGroupDevice == false
                        && device is BleGroupDevice == false
                        && (device.deviceNetType == DeviceNetType.BLE || device.deviceNetType == DeviceNetType.WIFI_BLE))
                || device.deviceNetType == DeviceNetType.WIFI
            ) {
                manySharedNum++
            }
        }

        // Parameters are appended with a leading question mark, so the base URL is expected to
        // carry no query of its own.
        return "${this}?version=${AppParams.config?.communityVersion}&lognum=${loginInfo?.uid}&avatar=${loginInfo?.avatar}&nickname=${loginInfo?.nickname}&deviceCount=${manySharedNum}&lang=${LanguageUtils.getLanguage()}"
    }

    companion object {
        /**
         * Used both to clear the page after a main-frame error and to skip the onPageStarted
         * handling for that load.
         */
        private const val BLANK_URL = "about:blank"
    }
}
