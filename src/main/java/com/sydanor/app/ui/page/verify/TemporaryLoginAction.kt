/*
 * Logs in as a temporary user from the login fragment. It sends the device's temporary password,
 * the agreement versions and the chosen country's number code, keeps the returned token and opens
 * the main screen.
 */
package com.sydanor.app.ui.page.verify

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.lib.utils.DeviceIdUtils
import com.sydanor.app.ui.page.main.MainActivity
import com.hjq.toast.ToastUtils

class TemporaryLoginAction(
    private val fragment: LoginFragment,
    private val agreement: AgreementPo
) : () -> Unit {
    override fun invoke() {
        fragment.rxLifeScope.launch({
            // The country is read from the fragment only when this runs, so the latest pick is the
            // one sent.
            val loginTemp = fragment.repository.toLoginTemp(
                DeviceIdUtils.getTempPwd(),
                agreement.termVersion,
                agreement.privacyVersion,
                fragment.countryPo.numberCode
            ).await()
            AppParams.token = loginTemp.token
            fragment.startActivity(Intent(fragment.context, MainActivity::class.java))
            // Finishing the host activity means back from the main screen does not return to
            // login.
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
