/*
 * Signs in with a Google id token and user id inside a coroutine bound to the fragment, stores the
 * returned token in AppParams, then opens MainActivity and finishes the host activity while a
 * loading dialog covers the request.
 */
package com.sydanor.app.ui.page.verify

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.ui.page.main.MainActivity
import com.hjq.toast.ToastUtils

/** Google 登录：请求成功后保存 token 并进入主页。 */
class GoogleLoginLauncher(
    private val fragment: LoginFragment,
    private val agreement: AgreementPo,
    private val idToken: String,
    private val googleUserId: String,
) : () -> Unit {
    override fun invoke() {
        fragment.rxLifeScope.launch({
            val loginPo = fragment.repository.googleLogin(
                agreement.termVersion, agreement.privacyVersion,
                idToken, googleUserId
            ).await()
            AppParams.token = loginPo.token
            fragment.startActivity(Intent(fragment.context, MainActivity::class.java))
            // activity is null once the fragment is detached, and finish is then skipped.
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
