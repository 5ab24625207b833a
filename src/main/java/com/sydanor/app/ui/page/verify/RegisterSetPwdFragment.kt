/*
 * Collects a new password for an account whose verification code is already known, then registers
 * that account by email or by phone. The account, code, email flag and country come from the
 * constructor, or from the saved bundle in onLazyLoad; onSaveInstanceState writes them back.
 * Confirming checks the password locally, fetches the agreement versions and shows the clause
 * dialog. Only when the user agrees is the registration request sent, after which the app moves to
 * login.
 */
package com.sydanor.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.verifyPassword
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.UserClauseDialog
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_register_set_pwd)
class RegisterSetPwdFragment : BaseFragment {

    lateinit var account: String
    lateinit var code: String
    var isEmail: Boolean = false
    var countryPo: CountryPo.CountryPoInfoPo? = null

    constructor() : super()
    /**
     * The no-argument constructor leaves account and code uninitialized until onLazyLoad reads
     * them from the saved bundle; this constructor supplies them directly.
     */
    constructor(isEmail: Boolean, account: String, code: String, countryPo: CountryPo.CountryPoInfoPo? = null) : super() {
        this.isEmail = isEmail
        this.account = account
        this.code = code
        this.countryPo = countryPo
    }

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton

    var isClearText: Boolean = false;

    override fun onLazyLoad() {
        super.onLazyLoad()
        // instanceState is non-null only when the fragment is being recreated; countryPo is stored
        // as JSON text by onSaveInstanceState and parsed back into the object here.
        instanceState?.let {
            this.isEmail = it.getBoolean("isClearText");
            this.isEmail = it.getBoolean("isEmail");
            this.account = it.getString("account", "");
            this.code = it.getString("code", "");
            this.countryPo = JSONObject.parseObject(it.getString("countryPo"))?.toJavaObject(CountryPo.CountryPoInfoPo::class.java);
        }
        setHeadCommonTvHeadEvent(null, null);
        // Confirm starts disabled; the listener enables it on type 1, disables it on type 2, and
        // leaves it unchanged for any other type.
        uiConfirm.setSelectStatus(false, false);
        uiPwd.addTextChangeListener() { type, text ->
            when (type) {
                1 -> uiConfirm.setSelectStatus(true, true)
                2 -> uiConfirm.setSelectStatus(false, false)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        outState.putBoolean("isClearText", this.isClearText);
        // account is uninitialized only when the fragment was built with the no-argument
        // constructor and onLazyLoad has not yet restored it; in that case the restored bundle's
        // values are forwarded so a second save does not lose them.
        if (::account.isInitialized) {
            outState.putBoolean("isEmail", this.isEmail);
            outState.putString("account", this.account);
            outState.putString("code", this.code);
            outState.putString("countryPo", this.countryPo?.let { it.toJson() });
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            restoredState?.let {
                outState.putBoolean("isEmail", it.getBoolean("isEmail"));
                outState.putString("account", it.getString("account"));
                outState.putString("code", it.getString("code"));
                outState.putString("countryPo", it.getString("countryPo"));
            }
        }
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow() {
        // One flag drives both the input's visibility mode and the eye icon, so the two stay in
        // step; the flag is also saved under "isClearText".
        this.isClearText = !this.isClearText;
        uiPwd.isClearText(isClearText);
        if (this.isClearText) {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @PreventQuickOnClick(R.id.set_pwd_fragment_confirm)
    fun onClickConfirm() {
        var psw: String = uiPwd.text.toString();
        // verifyPassword returns null when the password passes; any other value is a message shown
        // as a toast, and no request is made.
        var verifyError = verifyPassword(psw);
        if (verifyError != null) {
            ToastUtils.show(verifyError);
            return;
        }
        //确认了在进行请求
        rxLifeScope.launch({
            // The term and privacy versions fetched here are the ones sent with the registration
            // below.
            val result = repository.getPrivacyAgreement().await();
            UserClauseDialog(requireContext(), agreeCallback = {
                rxLifeScope.launch({
                    //注册...
                    val countryCode = countryPo?.numberCode ?: return@launch;
                    if (isEmail) {
                        repository.toRegisterByEmail(code, account, psw, countryCode, result.termVersion, result.privacyVersion).await();
                        ToastUtils.show(getResString(R.string.register_by_email_fragment_text6));
                        // Both branches hand the account and the typed password to the login page.
                        SkipUtils.registerSkipToLogin(true, account, psw);
                    } else {
                        repository.toRegisterByPhone(code, account, psw, countryCode, result.termVersion, result.privacyVersion).await();
                        ToastUtils.show(getResString(R.string.register_by_email_fragment_text6));
                        SkipUtils.registerSkipToLogin(true, account, psw);
                    }
                }, {
                    // Any failure of the registration request is shown as a toast, while the outer
                    // handler below shows only ParseException messages and shows nothing for other
                    // errors.
                    ToastUtils.show(it.message);
                });
            }).showPopupWindow();
        }, {
            if (it is ParseException) {
                ToastUtils.show(it.message);
            }
        }, {
            // The loading dialog covers only the agreement fetch; the outer coroutine finishes
            // once the clause dialog is shown, so registration runs without it.
            showLoadingDialog();
        }, {
            hideLoadingDialog();
        })
    }

}
