/*
 * Supplies a loading screen for mPaaS tiny apps. Construction inflates a layout into this view,
 * caches its app-name label, progress view and tip label, and makes the title bar's back button
 * finish the hosting loading activity. initView and update both show the app name, and onError
 * swaps the progress view for a failure tip.
 */
package com.sydanor.tiny.mpaas.view.load

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.sydanor.app.R
import com.alipay.mobile.antui.basic.AUTitleBar
import com.alipay.mobile.nebula.appcenter.model.AppInfo
import com.mpaas.nebula.adapter.api.MPTinyBaseIntermediateLoadingView

open class BaseMPTinyBaseIntermediateLoadingView(context: Context) :
    MPTinyBaseIntermediateLoadingView(context) {

    private var tvAppName: TextView? = null
    private var progressBar: View? = null
    private var tvTips: TextView? = null
    private var errorCount = 0

    init {
        init()
    }

    private fun init() {
        // Passing attachToRoot as true adds the layout under this view, so the findViewById calls
        // below search it.
        LayoutInflater.from(context).inflate(R.layout.activity_loading_page, this, true)
        tvAppName = findViewById<View>(R.id.tv_app) as TextView
        progressBar = findViewById(R.id.progress)
        tvTips = findViewById<View>(R.id.tv_tips) as TextView

        val titleBar = findViewById<View>(R.id.title) as AUTitleBar

        val backButton = titleBar.backButton
        // With no loading activity set, the click does nothing.
        backButton.setOnClickListener { loadingActivity?.finish() }
    }

    override fun initView(info: AppInfo) {
        tvAppName!!.text = info.appName
    }

    /**
     * The tip becomes visible and the progress view is removed from layout with GONE, not merely
     * hidden.
     */
    override fun onError() {
        tvTips!!.text = "fail"
        tvTips!!.visibility = VISIBLE
        progressBar!!.visibility = GONE
    }

    override fun update(info: AppInfo) {
        tvAppName!!.text = info.appName
    }
}
