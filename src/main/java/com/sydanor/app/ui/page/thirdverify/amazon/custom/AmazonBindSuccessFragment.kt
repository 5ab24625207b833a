/*
 * Confirms a finished link. On lazy load it refreshes user info through the shared mainVM and sets
 * up a right header action that returns to AmazonLoginFragment. A second button opens the Alexa
 * info page in a web view.
 */
package com.sydanor.app.ui.page.thirdverify.amazon.custom

import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString

@LayoutId(R.layout.fragment_amazon_bind_success)
class AmazonBindSuccessFragment : BaseVmFragment() {

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The right header text (app_text550) calls clickRelogin, and the line below recolors it
        // to the theme blue after the header is set.
        setHeadCommonTvHeadEvent(
            null,
            getString(R.string.app_text550), {
                clickRelogin()
            })
        view?.findViewById<TextView>(R.id.head_right_text)?.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        // Refreshing here lets the shared user info show the new link without a manual reload.
        mainVM.updateUserInfo()
    }

    fun clickRelogin(){
        // The login page is opened before finish, so it is started from this activity while the
        // activity still exists.
        skipToFragment(AmazonLoginFragment())
        activity?.finish()
    }

    @PreventQuickOnClick(R.id.more_connect)
    fun onClickMoreConnect(){
        skipToWebView(HttpConfig.amazonAiUrl, getResString(R.string.my_fragment_alexa))
    }

    /**
     * 返回键点击
     */
    @PreventQuickOnClick(R.id.back_btn)
    fun onClickBackBtn(){
        activity?.finish()
    }
}
