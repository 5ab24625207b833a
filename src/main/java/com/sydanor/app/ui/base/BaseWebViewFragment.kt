/*
 * Shows a URL in a WebView inside a fragment, with an optional header bar whose right button
 * shares the URL as plain text. Settings given to the constructor are written to the saved-state
 * bundle and read back in onLazyLoad, which then configures the WebView, installs its clients and
 * loads the page. The chrome client answers page file inputs with a gallery image picker, and the
 * view client blocks fb: links and watches for a sibo redirect that carries an authorization code.
 * A back key press steps back through the page history when it can.
 */
package com.sydanor.app.ui.base

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import app.sydanor.app.R
import com.sydanor.app.lib.utils.ImageEngineImpl
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.setHeadCommonIvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonAuthFragment
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.Lg
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener

import java.io.File

@LayoutId(R.layout.fragment_base_webview)
class BaseWebViewFragment : BaseFragment {

    @BindView(R.id.webView)
    lateinit var webView: WebView

    /**
     * url is lateinit and is set only by the second constructor or by the restore in onLazyLoad;
     * loading or sharing before either of these throws.
     */
    lateinit var url: String
    var isShowBar: Boolean = true
    var title: String? = null
    /**
     * The no-argument constructor leaves this false, while the URL constructor defaults it to
     * true.
     */
    var isBackInteceptBackEvent: Boolean = false
    var isShowRightImage: Boolean = false

    constructor() : super()

    constructor(
        url: String,
        title: String? = null,
        isBackInteceptBackEvent: Boolean = true,
        isShowBar: Boolean = true,
        isShowRightImage: Boolean = false
    ) : super() {
        this.url = url
        this.title = title
        this.isBackInteceptBackEvent = isBackInteceptBackEvent
        this.isShowBar = isShowBar
        this.isShowRightImage = isShowRightImage
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", this.url)
        outState.putString("title", this.title)
        outState.putBoolean("isBackInteceptBackEvent", this.isBackInteceptBackEvent)
        outState.putBoolean("isShowBar", this.isShowBar)
        outState.putBoolean("isShowRightImage", this.isShowRightImage)
    }

    /**
     * When the fragment is recreated, the values saved in onSaveInstanceState overwrite these
     * fields; boolean keys that are missing read as false.
     */
    override fun onLazyLoad() {
        instanceState?.run {
            this@BaseWebViewFragment.url = this.getString("url", "")
            this@BaseWebViewFragment.title = this.getString("title", "")
            this@BaseWebViewFragment.isBackInteceptBackEvent = this.getBoolean("isBackInteceptBackEvent")
            this@BaseWebViewFragment.isShowBar = this.getBoolean("isShowBar")
            this@BaseWebViewFragment.isShowRightImage = this.getBoolean("isShowRightImage")
        }

        // Without the bar the header view is hidden; otherwise the share icon is passed only when
        // isShowRightImage is set, and its click shares url.
        if (!isShowBar)
            requireView().findViewById<View>(R.id.temple_head_con).visibility = View.GONE
        else setHeadCommonIvHeadEvent(title, if (isShowRightImage) R.mipmap
            .icon_share_black else null,
            rightClick = {shareToApp(url)})

        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.settings.setLoadsImagesAutomatically(true)
        webView.settings.setNeedInitialFocus(true)
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = false
        webView.settings.setSupportZoom(true)
        // On versions above LOLLIPOP, a secure page may not load insecure subresources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.settings.setAllowFileAccess(true)
        // File access stays on, but scripts in file URLs can't read other file URLs or other
        // origins.
        webView.settings.setAllowFileAccessFromFileURLs(false)
        webView.settings.setAllowUniversalAccessFromFileURLs(false)
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {

                // Returning true below tells the WebView that this fragment owns the request, so
                // the callback must be answered on both paths; the picker offers images only and
                // no videos.
                PictureSelector.create(this@BaseWebViewFragment)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(ImageEngineImpl)
                    .setMaxVideoSelectNum(0)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {

                        override fun onResult(result: ArrayList<LocalMedia>) {
                            // Each picked item becomes a file Uri built from its real path; for
                            // example, two picked images give a two-element array.
                            val uris = result.map {
                                Uri.fromFile(File(it.realPath))
                            }.toTypedArray()
                            filePathCallback?.onReceiveValue(uris)
                        }

                        override fun onCancel() {
                            // An empty array ends the pending request with no files.
                            filePathCallback?.onReceiveValue(arrayOf())
                        }
                    })
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                Lg.d("webView:onProgressChanged:" + newProgress)
            }
        });
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                Lg.d("webView:onPageCommitVisible:" + url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Lg.d("webView:onPageFinished:" + url)
            }

            // Returning true cancels the navigation, so a URL such as fb:page/1 never loads, while
            // other URLs get the default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                //屏蔽app跳转
                if (url?.startsWith("fb:") == true) return true

                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val uri = Uri.parse(url)
                uri?.run {
                    if (scheme == "sibo" && host == "alexa.homeapp.example") {
                        uri.getQueryParameter("code")?.run frag@ {
                            //授权码获取
                            this@BaseWebViewFragment.finishToActivity(MainActivity::class.java, true)
                            this@BaseWebViewFragment.skipToFragment(
                                AmazonAuthFragment(Intent().apply {
                                    data = Uri.parse(url)
                                })
                            )
                        } ?: run {
                            activity?.finish()
                        }
                    }
                }
                Lg.d("跳转链接:${url}")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                Lg.d("webView:onReceivedError ${request?.isForMainFrame} ${request?.url}")
            }
        })
        // Only a back key-down with history left is handled: the page goes back, and
        // isBackInteceptBackEvent decides whether the key is consumed; returning false lets the
        // host handle the key as well.
        webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                //表示按返回键时的操作
                webView.goBack()

                //后退
                isBackInteceptBackEvent
            } else {
                false
            }
        }

        // Loading comes last so that every setting and client above applies to the first page.
        webView.loadUrl(url)
    }

    //分享至其它app
    private fun shareToApp(text: String) {
        // Sends the text through a system chooser titled with the app name; because it is started
        // from an application context, FLAG_ACTIVITY_NEW_TASK is required.
        val intent: Intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.setType("text/plain")

        val chooser = Intent.createChooser(intent, getResString(R.string.app_name))
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        CommonInitImpl.context.startActivity(chooser)
    }

    private var beforeHeight = 0
    override fun onResume() {
        // beforeHeight records the view height at each resume, or 0 when there is no view.
        beforeHeight = this.view?.height ?: 0
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
