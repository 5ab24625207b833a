/*
 * A deferred action: invoking it logs in with a WeChat code on the fragment's lifecycle scope. The
 * user's token is saved and the login info stored, then MainActivity opens and the host activity
 * finishes.
 */
package com.sydanor.app.ui.page.verify

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.lib.repository.setLoginInfo
import com.sydanor.app.ui.page.main.MainActivity
import com.hjq.toast.ToastUtils

class WxLoginByCodeTask(
    private val fragment : LoginFragment,
    private val agreement : AgreementPo,
    private val code : String) : () -> Unit {

    override fun invoke() {
        fragment.rxLifeScope.launch({
            // Sends the accepted term and privacy versions along with the code.
            val user = fragment.repository.wechatLoginByCode(
                agreement.termVersion , agreement.privacyVersion , code
            ).await()
            // The token is set before setLoginInfo and the screen change, so both run with it in
            // place.
            AppParams.token = user.token
            fragment.repository.setLoginInfo(user)
            fragment.startActivity(Intent(fragment.context , MainActivity::class.java))
            fragment.activity?.finish()
        } , {
            // Any failure is toasted, and the loading dialog is still hidden by the finally hook.
            ToastUtils.show(it.message.toString())
        } , {
            fragment.showLoadingDialog()
        } , {
            fragment.hideLoadingDialog()
        })
    }
}
