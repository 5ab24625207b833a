/*
 * Signs in with a Facebook access token and openid inside a coroutine bound to the fragment. The
 * returned token is stored in AppParams, then MainActivity opens and the host activity finishes,
 * while a loading dialog covers the request and failures appear as a toast.
 */
package com.sydanor.app.ui.page.verify

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.ui.page.main.MainActivity
import com.hjq.toast.ToastUtils

/**
 * Facebook 登录：请求成功后保存 token 并进入主页，期间显示加载框。
 */
class FaceBookLoginLauncher(
    private val fragment: LoginFragment,
    private val agreement: AgreementPo,
    private val accessToken: String,
    private val openid: String,
) : () -> Unit {
    override fun invoke() {
        // The lambdas are the request, the error handler, the start hook and the finally hook, in
        // that order.
        fragment.rxLifeScope.launch({
            val loginPo = fragment.repository.faceBookLogin(
                agreement.termVersion, agreement.privacyVersion,
                accessToken, openid
            ).await()
            AppParams.token = loginPo.token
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
