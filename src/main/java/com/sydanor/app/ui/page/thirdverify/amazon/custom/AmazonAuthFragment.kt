/*
 * Runs the link-based authorization screen in one of two modes, chosen from the data on the
 * hosting activity's intent. If the data carries redirect_uri, the login button asks the
 * repository for an auth code and opens redirect_uri with code, state and source appended.
 * Otherwise it sends the link's code to toAlexaLink and moves to AmazonBindSuccessFragment.
 * onLazyLoad can first replace the activity intent with webIntent, and it closes the activity on
 * an error parameter, so the click handlers read whatever intent onLazyLoad left in place.
 */
package com.sydanor.app.ui.page.thirdverify.amazon.custom

import android.content.Intent
import android.view.View

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_amazon_auth)
class AmazonAuthFragment(private val webIntent: Intent? = null) : BaseFragment() {

    /**
     * 返回按钮
     */
    @BindView(R.id.back_btn)
    lateinit var uiBack: View

    /**
     * 注册登录按钮
     */
    @BindView(R.id.login_btn)
    lateinit var uiLogin: View

    override fun onLazyLoad() {
        super.onLazyLoad()

        if (webIntent != null) {
            // Writing it onto the activity lets onClickLogin read the same data later through
            // activity.intent.
            activity?.intent = webIntent
        }
        //返回键按钮
        setHeadCommonTvHeadEvent(
            null, null)

        activity?.intent?.data?.let {
            // 在 intent 中获取数据
            val error = it.getQueryParameter("error")
            // A link carrying ?error=denied shows "denied" as a toast and closes the activity;
            // without the parameter the screen waits for the login press.
            error?.let { e ->
                ToastUtils.show(e)
                this@AmazonAuthFragment.activity?.finish()
            }
        }

    }

    @PreventQuickOnClick(R.id.login_btn)
    fun onClickLogin(){
        // A present redirect_uri selects the code-issuing branch, and the return after it keeps
        // the code-exchange branch below from also running.
        activity?.let { activity ->
            activity.intent?.data?.getQueryParameter("redirect_uri")?.let {redirectUri ->
                activity.intent?.data?.let {uri ->
                    val clientID = uri.getQueryParameter("client_id")
                    val redirectUri = uri.getQueryParameter("redirect_uri")
                    val state = uri.getQueryParameter("state")
                    // A link with redirect_uri= and nothing after it gives an empty string here,
                    // so blank values stop before any request.
                    if (redirectUri.isNullOrBlank()) {
                        ToastUtils.show("Invalid Request")
                        return
                    }
                    if (clientID.isNullOrBlank()) {
                        ToastUtils.show("Invalid Request")
                        return
                    }

                    // The launch arguments are the work, the error handler, the start and the end
                    // callbacks, so the loading dialog opens before the request and closes after
                    // success or failure.
                    activity.rxLifeScope.launch({
                        val responseJson = repository.getAmazonLinkAuthCode(redirectUri, clientID.toString()).await()
                        if (responseJson != null) {
                            // For redirect r, auth_code abc and state s1 this opens
                            // r?code=abc&state=s1&source=app; a null response skips the jump, but
                            // the activity still finishes.
                            SkipUtils.skipToDeepLink("$redirectUri?code=${responseJson.getString("auth_code")}&state=${state}&source=app")
                        }
                        activity.finish()
                    }, {
                        ToastUtils.show(it.message)
                    }, {
                        this@AmazonAuthFragment.showLoadingDialog(15000)
                    }, {
                        this@AmazonAuthFragment.hideLoadingDialog()
                    })
                } ?: ToastUtils.show("Invalid Request")
                return
            }

            // Without redirect_uri the link is treated as a returned authorization, and a missing
            // code parameter ends the press with a toast.
            activity.intent?.data?.let { uri ->
                val authorizationCode = uri.getQueryParameter("code")
                val scope = uri.getQueryParameter("scope")
                if (authorizationCode == null) {
                    ToastUtils.show("Invalid Request")
                    return
                }
                activity.rxLifeScope.launch({
                    // Only whether scope is present matters: it picks the fixed address or null as
                    // toAlexaLink's second argument, and its value is never read.
                    if(scope == null) {
                        repository.toAlexaLink(authorizationCode, null).await()
                    }else
                    {
                        repository.toAlexaLink(authorizationCode, "https://alexa.smarthome.example/android/alexa").await()
                    }
                    // On success the bind-success page opens, then the activity closes; on failure
                    // the activity stays open and shows the error message.
                    skipToFragment(AmazonBindSuccessFragment())
                    activity.finish()
                }, {
                    ToastUtils.show(it.message)
                }, {
                    this@AmazonAuthFragment.showLoadingDialog(15000)
                }, {
                    this@AmazonAuthFragment.hideLoadingDialog()
                })
            }?:ToastUtils.show("Invalid Request")
        }
    }

    @PreventQuickOnClick(R.id.back_btn)
    fun onClickBackBtn(){
        activity?.finish()
    }

}
