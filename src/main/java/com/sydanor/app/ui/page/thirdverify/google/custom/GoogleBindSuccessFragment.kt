/*
 * Shows the screen after a successful link. On lazy load it sets a header whose right-hand text
 * (app_text550) opens the Google deep link again, tints that text blue, and asks mainVM to refresh
 * the user info. The other buttons open the assistant web page or close the host activity.
 */
package com.sydanor.app.ui.page.thirdverify.google.custom

import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString

@LayoutId(R.layout.fragment_google_bind_success)
class GoogleBindSuccessFragment: BaseVmFragment() {

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, getString(R.string.app_text550), { clickRelogin() })
        // The header text is looked up after the header is set up. If the view is gone, the tint
        // is skipped.
        view?.findViewById<TextView>(R.id.head_right_text)?.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        // Refreshes the shared user info after the link succeeds.
        mainVM.updateUserInfo()
    }

    /**
     * The header's right-text callback, which restarts the flow through the same deep link that
     * the login screen uses.
     */
    fun clickRelogin() {
        SkipUtils.skipToDeepLink(HttpConfig.googleDeepLink)
    }

    @PreventQuickOnClick(R.id.more_connection_tv)
    fun onClickMoreConnect() {
        this?.skipToWebView(
            HttpConfig.googleAiUrl,
            getResString(R.string.my_fragment_google_assistance),
        )
    }

    @PreventQuickOnClick(R.id.back_btn)
    fun onClickBackBtn() {
        // Closes the host activity without setting a result.
        this?.let { v->
            v.activity?.let { act->
                act.finish()
            }
        }
    }
}
