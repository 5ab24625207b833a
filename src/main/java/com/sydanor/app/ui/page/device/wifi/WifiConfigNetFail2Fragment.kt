/*
 * Shows the screen for a failed Wi-Fi network setup and routes the user onward from it. onLazyLoad
 * sets the header, and its text action opens the help web page. The retry button restarts device
 * adding with the WIFI_BLE net type, and the question icon opens the same help URL.
 */
package com.sydanor.app.ui.page.device.wifi

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.device.AddDeviceGuideFragment
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.abs.DeviceNetType

@LayoutId(R.layout.fragment_wifi_config_net_fail2)
class WifiConfigNetFail2Fragment : BaseFragment() {
    override fun onLazyLoad() {
        super.onLazyLoad()
        // The header's text action opens the help page with the app_help title, while
        // onClickQuestion opens the same URL with no title.
        setHeadCommonTvHeadEvent(null, getResString(R.string.app_text722)) {
            skipToWebView(HttpConfig.helpUrl,getString(R.string.app_help))
        }
    }

    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        activity?.finish()
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
    }

    @PreventQuickOnClick(R.id.question_image)
    fun onClickQuestion() {
        skipToWebView(HttpConfig.helpUrl)
    }
}
