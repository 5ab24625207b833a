/*
 * Starts account linking from the app. Pressing login checks whether the package named by
 * AMAZON_AUTH_PACKAGE is installed; if it is, HttpConfig.amazonDeepLink opens through SkipUtils.
 * If the lookup throws NameNotFoundException, amazonDeepLink2 loads in a web view instead. In
 * either case a null link makes the press do nothing. A second button opens amazonAiUrl in a web
 * view.
 */
package com.sydanor.app.ui.page.thirdverify.amazon.custom

import android.content.pm.PackageManager
import android.os.Bundle

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.getResString

@LayoutId(R.layout.fragment_amazon_login)
class AmazonLoginFragment : BaseFragment() {

    companion object {

        private const val AMAZON_AUTH_PACKAGE = "com.amazon.dee.app"
    }

    override fun onCreate(savedInstanceState: Bundle?) {//进入页面
        super.onCreate(savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(
            null, null)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * 新注册登录按钮被点击
     */
    @PreventQuickOnClick(R.id.login_btn)
    fun onClickLogin(){
        try {
            // getPackageInfo only serves as an installed check: its result is dropped, and only
            // whether it throws picks the branch.
            AppUtils.packageManager.getPackageInfo(
                AMAZON_AUTH_PACKAGE,
                PackageManager.GET_GIDS
            )
            //打开应用内页面
            HttpConfig.amazonDeepLink?.let {
                SkipUtils.skipToDeepLink(it)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            //没装Amazon应用
            //用网页版访问
            HttpConfig.amazonDeepLink2?.let {
                // Reached only when the package lookup fails, so the web form is the path for
                // devices without that app.
                skipToWebView(it, "Amazon", false)
            }
        }

    }

    @PreventQuickOnClick(R.id.more_connect)
    fun onClickMoreConnect(){
        skipToWebView(HttpConfig.amazonAiUrl, getResString(R.string.my_fragment_alexa))
    }
}
