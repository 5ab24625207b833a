/*
 * Collects an account (an email or a phone number) plus an optional country, asks the repository
 * to send a password-reset code, and then opens the code-entry screen. The account and country
 * come either from the secondary constructor or, after recreation, from the saved bundle that
 * onLazyLoad reads. onSaveInstanceState writes both back as strings, with the country as JSON. The
 * get-code button starts disabled and is toggled by the account field's text listener.
 */
package com.sydanor.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.checkEmail
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyAccount
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.CountrySelectDialog
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_forget_pwd)
class ForgetPwdFragment() : BaseFragment() {

    /**
     * Set by the secondary constructor or restored in onLazyLoad; reading it before either has run
     * throws.
     */
    lateinit var account: String

    /**
     * Stays null until a country is passed in, restored or picked; a phone account cannot request
     * a code without it.
     */
    var countryPo: CountryPo.CountryPoInfoPo? = null

    @BindView(R.id.forget_account)
    lateinit var uiAccount: EditText

    @BindView(R.id.forget_country)
    lateinit var uiCountry: TextView

    @BindView(R.id.forget_pwd_fragment_get_code)
    lateinit var uiGetCode: RadiusButton

    /**
     * Recreation goes through the no-argument constructor, so these values survive only through
     * the saved bundle.
     */
    constructor(account: String, countryPo: CountryPo.CountryPoInfoPo?) : this() {
        this.account = account
        this.countryPo = countryPo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read before super, which clears instanceState.
        val saved = instanceState
        super.onSaveInstanceState(outState)
        // Tells whether the constructor or onLazyLoad has filled the fields yet.
        if (this::account.isInitialized) {
            outState.putString("account", account)
            // A null country is written as null, which the restore path parses back to null.
            outState.putString("countryPo", countryPo?.toJson())
        } else {
            // onLazyLoad has not run yet and still reads instanceState.
            instanceState = saved
            outState.putString("account", saved?.getString("account"))
            outState.putString("countryPo", saved?.getString("countryPo"))
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.apply {
            account = getString("account","")
            // the country is stored only when one was selected
            countryPo = JSONObject.parseObject(getString("countryPo"))
                ?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }

        setHeadCommonTvHeadEvent(null, null)
        uiGetCode.setSelectStatus(false, false)
        uiAccount.addTextChangeListener { code: Int, text: String ->
            when (code) {
                1 -> uiGetCode.setSelectStatus(true, true) // 输入框已经输入内容
                2 -> uiGetCode.setSelectStatus(false, false) // 输入框没有输入内容
            }
        }
        // The listener is attached before this call, so the restored account text goes through the
        // same handler that sets the button state.
        uiAccount.setText(account)


        countryPo?.showName?.apply {
            uiCountry.setText(this)
        }
    }

    @PreventQuickOnClick(R.id.forget_country)
    fun onClickCountry() {
        // The picked country supplies the dial code used in onClickGetCode.
        CountrySelectDialog(this) {
            countryPo = it
            uiCountry.text = it.showName
        }.showPopupWindow()
    }


    @PreventQuickOnClick(R.id.forget_pwd_fragment_get_code)
    fun onClickGetCode() {
        val account = uiAccount.text.toString()

        // verifyAccount returns an error message for a rejected account and null otherwise.
        verifyAccount(account)?.apply {
            ToastUtils.show(this)
            return
        }

        val isEmail = checkEmail(account)

        // Only phone numbers need the country's dial code; email accounts skip this check.
        if (!isEmail && countryPo == null) {
            ToastUtils.show(getResString(R.string.app_text208))
            return
        }

        // The four lambdas are the body, the error handler, the start hook and the end hook, so
        // the loading dialog wraps the request, and navigation happens only after await succeeds.
        rxLifeScope.launch({
            if (isEmail) {
                repository.toSendEmailCodeWithForget(account).await()
            } else {
                countryPo?.apply {
                    repository.toSendPhoneCodeWithForget(account, numberCode).await()
                }
            }
            // isEmail and the country tell the next screen which channel sent the code.
            skipToFragment(ForgetInputCodeFragment(isEmail, account, countryPo))
            ToastUtils.show(getString(R.string.forget_pwd_fragment_text2))
        }, {
            ToastUtils.show(it.message.toString())
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })

    }

}
