/*
 * Logs each page-load progress value the WebView reports, after passing the callback to the
 * default WebChromeClient.
 */
package com.sydanor.app.ui.page.main.discovery

import android.webkit.WebChromeClient
import android.webkit.WebView

import com.sydanor.common.utils.Lg

class OnLazyLoadWebChromeClient: WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        Lg.d("webView:onProgressChanged:${newProgress}")
    }
}
