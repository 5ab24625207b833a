/*
 * Logs in with an account and password by phone or by email, then stores the token, opens
 * MainActivity and finishes the host activity.
 */
package com.sydanor.app.ui.page.verify

import android.content.Intent
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.ui.page.main.MainActivity

/** 账号密码登录：按手机号或邮箱分别请求。 */
class LoginByAccountRequest(
    private val isEmail: Boolean,
    private val fragment: LoginFragment,
    private val account: String,
    private val pwd: String,
    private val agreement: AgreementPo,
) {
    /**
     * Suspends until the request finishes; errors from await are not caught here, so they reach
     * the caller.
     */
    suspend fun login() {
        // An isEmail value of false selects the phone request, and both requests send the selected
        // country's numberCode.
        val await = if (!isEmail) {
            // 手机号登录
            fragment.repository.toLoginByPhone(
                account, pwd,
                agreement.termVersion, agreement.privacyVersion,
                fragment.countryPo.numberCode
            ).await()
        } else {
            // 邮箱登录
            fragment.repository.toLoginByEmail(
                account, pwd,
                agreement.termVersion, agreement.privacyVersion,
                fragment.countryPo.numberCode
            ).await()
        }
        AppParams.token = await.token
        fragment.startActivity(Intent(fragment.context, MainActivity::class.java))

        fragment.activity?.finish()
    }
}
