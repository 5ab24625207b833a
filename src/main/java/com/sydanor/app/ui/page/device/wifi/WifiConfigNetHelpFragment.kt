/*
 * Shows help for joining the device's Wi-Fi and decides where the confirm button leads. The
 * WifiInfo is saved as JSON on save and parsed back in onLazyLoad, so a fragment built with the
 * no-argument constructor gets it only from that restore. The first resume reveals the reconnect
 * link, and that visibility later picks the confirm target.
 */
package com.sydanor.app.ui.page.device.wifi

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToSetting
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.common.utils.WifiUtils
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson

@LayoutId(R.layout.fragment_wifi_config_net_help)
class WifiConfigNetHelpFragment() : BaseFragment() {
    /**
     * Must be set, either by the secondary constructor or by the restore in onLazyLoad, before
     * onSaveInstanceState or the reconnect branch of onClickConfirm reads it.
     */
    private lateinit var wifiInfo: WifiInfo

    @BindView(R.id.wifi_help_wifi_name)
    lateinit var uiWifiName: TextView

    @BindView(R.id.wifi_reconnect)
    lateinit var uiWifiReconnect: TextView

    @BindView(R.id.wifi_help_confirm)
    lateinit var uiWifiConfirm: TextView

    constructor(wifiInfo: WifiInfo) : this() {
        this.wifiInfo = wifiInfo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Uses the "wifiInfo" key, the same key that onLazyLoad parses back into a WifiInfo.
        outState.putString("wifiInfo", wifiInfo.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.apply {
            // A saved copy replaces whatever the constructor set.
            wifiInfo = JSONObject.parseObject(getString("wifiInfo")).toJavaObject(WifiInfo::class.java)
        }

        setHeadCommonTvHeadEvent(getString(R.string.wifi_help_fragment_title), null)
    }

    override fun onResume() {
        // read before super.onResume(), which updates the flag
        val isFirst = mIsFirstLoaded
        super.onResume()

        // Only on a first load does this make the reconnect link visible and reset the confirm
        // label to the next text; later resumes change neither here.
        if (isFirst) {
            uiWifiReconnect.visibility = View.VISIBLE
            uiWifiConfirm.text = getResString(R.string.wifi_help_fragment_next)
        }
    }

    private fun updateWifiName() {
        // Nothing changes when no SSID is available. An SSID containing "SydaNor_" shows the name
        // and the connect label.
        WifiUtils.getSsid()?.let {
            if (it.contains("SydaNor_")) {
                uiWifiName.visibility = View.VISIBLE
                uiWifiName.text = getString(R.string.wifi_help_fragment_text5) + it
                uiWifiConfirm.text = getString(R.string.wifi_help_fragment_connect)
            } else {
                uiWifiName.visibility = View.INVISIBLE
                uiWifiConfirm.text = getString(R.string.wifi_help_fragment_next)
            }
        }
    }

    @OnClick(R.id.wifi_help_confirm)
    fun onClickConfirm() {
        // When the reconnect link is visible, confirm continues to WifiConfigNetFragment with the
        // same WifiInfo. Otherwise it calls skipToSetting, as the reconnect link itself does.
        if (uiWifiReconnect.visibility == View.VISIBLE) {
            skipToFragment(WifiConfigNetFragment(wifiInfo))
        } else {
            skipToSetting()
        }
    }

    @PreventQuickOnClick(R.id.wifi_reconnect)
    fun onClickWifiReconnect() {
        skipToSetting()
    }
}
