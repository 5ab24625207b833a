/*
 * Lets a user set a new password after a reset code has been checked, for either an email account
 * or a phone account with a country dialing code. Values arrive through the constructor or are
 * restored from saved state in onLazyLoad, and onSaveInstanceState writes back the same keys. The
 * confirm button starts disabled and follows the password field's text listener. Confirming checks
 * the password locally, then calls the email or phone reset on the repository inside rxLifeScope
 * behind a loading dialog, and on success shows a toast and goes to login.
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
import com.sydanor.app.lib.utils.skipToLogin
import com.sydanor.app.lib.utils.verifyPassword
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_register_set_pwd)
class ForgetSetPwdFragment : BaseFragment {

    //set_pwd_fragment_confirm
    @BindView(R.id.set_pwd_fragment_confirm)
    public lateinit var uiConfirm: RadiusButton

    //set_pwd_fragment_pwd
    @BindView(R.id.set_pwd_fragment_pwd)
    public lateinit var uiPwd: EditText

    //set_pwd_fragment_pwd_show
    @BindView(R.id.set_pwd_fragment_pwd_show)
    public lateinit var uiPwdShowMode: ImageView

    /**
     * True while the password is shown as plain text; toggled by onClickPwdShow and kept in saved
     * state.
     */
    var isClearText = false

    var isEmail = false

    var account: String? = null

    var code: String? = null

    var countryPo: CountryPo.CountryPoInfoPo? = null

    constructor(
        isEmail: Boolean,
        account: String,
        code: String,
        countryPo: CountryPo.CountryPoInfoPo?
    ) {
        this.isEmail = isEmail
        this.account = account
        this.code = code
        this.countryPo = countryPo

    }

    /**
     * No-argument form for when the fragment is recreated; fields are then filled from
     * instanceState in onLazyLoad.
     */
    constructor()

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When instanceState is null, the values given to the constructor are kept.
        instanceState?.apply {
            isClearText = getBoolean("isClearText")
            isEmail = getBoolean("isEmail")
            account = getString("account", "")
            code = getString("code", "")
            // countryPo is stored as a JSON string (see onSaveInstanceState); the ?. leaves it
            // null when parsing yields no object.
            countryPo = JSONObject.parseObject(getString("countryPo"))
                ?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(null, null)
        // Disabled until the text listener reports that the field has text.
        uiConfirm.setSelectStatus(false, false)

        // 1: the field has text, 2: the field is empty
        uiPwd.addTextChangeListener { type, text ->
            when (type) {
                1 -> {
                    uiConfirm.setSelectStatus(true, true)
                }
                2 -> {
                    uiConfirm.setSelectStatus(false, false)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isClearText", isClearText)
        outState.putBoolean("isEmail", isEmail)
        outState.putString("account", account)
        outState.putString("code", code)
        // CountryPoInfoPo goes into the Bundle as JSON text rather than as an object, and is
        // parsed back in onLazyLoad.
        outState.putString("countryPo", if (countryPo != null) countryPo!!.toJson() else null)
    }

    //点击了明文密文切换
    @OnClick(2131297993)
    fun onClickPwdShow() {
        // Flip first, so the field mode and the icon below both follow the new value.
        this.isClearText = !this.isClearText
        uiPwd.isClearText(this.isClearText)
        if (this.isClearText) {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    //点击了确定事件
    @PreventQuickOnClick(2131297990)
    fun onClickConfirm() {
        var pwd = uiPwd.text.toString()
        // A non-null result is the message to show, and no request is sent.
        val pwdTips = verifyPassword(pwd)
        if (pwdTips != null) {
            ToastUtils.show(pwdTips)
            return
        }
        rxLifeScope.launch({
            if (isEmail) {
                repository.toResetPwdByEmail(account!!, code!!, pwd)
                    .await()
            } else {
                // A phone reset needs the country's numberCode. Without countryPo, no request is
                // made, but the same toast and jump to login still happen, and the early return
                // keeps them from running twice.
                if (countryPo != null) {
                    repository.toResetPwdByPhone(
                        account!!,
                        code!!,
                        pwd,
                        countryPo!!.numberCode
                    )
                        .await()
                } else {
                    ToastUtils.show(getResString(R.string.set_pwd_fragment_text5))
                    this@ForgetSetPwdFragment.skipToLogin()
                    return@launch
                }
            }
            // Reached only after await finishes without throwing; errors go to onError, which
            // shows their message.
            ToastUtils.show(getResString(R.string.set_pwd_fragment_text5))
            this@ForgetSetPwdFragment.skipToLogin()
        }, onError = {
            ToastUtils.show(it.message ?: it.toString())
        }, onStart = {
            showLoadingDialog()
        }, onFinally = {
            hideLoadingDialog()
        })
    }
}
