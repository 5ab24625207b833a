/*
 * Completes a WeChat login. It sends the agreement versions with the WeChat access token and
 * openid, stores the returned token and opens the main screen, showing a toast if anything fails.
 */
package com.sydanor.app.ui.page.verify

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.ui.page.main.MainActivity
import com.hjq.toast.ToastUtils

class WeChatLoginAction(
    private val fragment: LoginFragment,
    private val agreement: AgreementPo,
    private val accessToken: String,
    private val openid: String
) : () -> Unit {
    override fun invoke() {
        fragment.rxLifeScope.launch({
            val wechatLogin = fragment.repository.wechatLogin(
                agreement.termVersion,
                agreement.privacyVersion,
                accessToken,
                openid
            ).await()
            // The token is stored before MainActivity starts, so the new screen can already use
            // it.
            AppParams.token = wechatLogin.token
            fragment.startActivity(Intent(fragment.context, MainActivity::class.java))
            fragment.activity?.finish()
        }, {
            ToastUtils.show(it.message.toString())
        }, {
            fragment.showLoadingDialog()
        }, {
            fragment.hideLoadingDialog()
        })
    }
}
