/*
 * Runs an account login for the login fragment when invoked. The request runs in the fragment's
 * lifecycle scope with a loading dialog around it, and any failure is shown as a toast.
 */
package com.sydanor.app.ui.page.verify

import androidx.lifecycle.rxLifeScope
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.hjq.toast.ToastUtils

class AccountLoginAction(
    private val fragment: LoginFragment,
    private val isEmail: Boolean,
    private val account: String,
    private val pwd: String,
    private val agreement: AgreementPo
) : () -> Unit {
    override fun invoke() {
        fragment.rxLifeScope.launch({
            LoginByAccountRequest(isEmail, fragment, account, pwd, agreement).login()
        }, {
            // A null message shows up as the text "null".
            ToastUtils.show(it.message.toString())
        }, {
            fragment.showLoadingDialog()
        }, {
            fragment.hideLoadingDialog()
        })
    }
}
