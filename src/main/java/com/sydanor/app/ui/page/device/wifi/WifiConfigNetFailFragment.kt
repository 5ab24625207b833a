/*
 * Shows an older failure screen for Wi-Fi network setup, marked deprecated, with a retry button
 * and a reset button. onLazyLoad sets a header with no texts and puts both buttons in their
 * selected state. Either button finishes the host activity and opens the add-device guide for
 * WIFI_BLE, and the question icon opens the help URL.
 */
package com.sydanor.app.ui.page.device.wifi

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.device.AddDeviceGuideFragment
import com.sydanor.net.device.abs.DeviceNetType

@LayoutId(R.layout.fragment_wifi_config_net_fail)
@Deprecated("")
class WifiConfigNetFailFragment : BaseFragment() {
    @BindView(R.id.config_net_fail_retry)
    lateinit var uiRetry: RadiusButton

    @BindView(R.id.config_net_fail_reset)
    lateinit var uiReset: RadiusButton

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
        uiRetry.setSelectStatus(true, true)
        uiReset.setSelectStatus(true, true)
    }

    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        activity?.finish()
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
    }

    @PreventQuickOnClick(R.id.config_net_fail_reset)
    fun onClickReset() {
        // Reset takes exactly the same path as retry, so both buttons lead to the same WIFI_BLE
        // guide.
        activity?.finish()
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
    }

    @PreventQuickOnClick(R.id.question_image)
    fun onClickQuestion() {
        skipToWebView(HttpConfig.helpUrl)
    }


}
