/*
 * Collects a phone number and a country calling code to bind to the account in userInfoPo, asks
 * the server to send a code, and then opens BindInputCodeFragment so it can be entered. countryPo
 * has three writers: its default at construction, the server's guessed country fetched in
 * onLazyLoad, and the user's pick from CountrySelectDialog. uiAreaCode is rewritten after each of
 * these writes so that it shows countryPo's area code. onClickConfirm validates the number locally
 * with verifyAccount, sends it with countryPo.numberCode, and passes the same countryPo on to the
 * next step.
 */
package com.sydanor.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyAccount
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.CountrySelectDialog
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils
import rxhttp.retry
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_bind_phone)
class BindPhoneFragment : BaseFragment {

    var userInfoPo: UserInfoPo? = null
    /**
     * Starts as the default country, so the label and any request have a value before the country
     * list arrives.
     */
    var countryPo: CountryPo.CountryPoInfoPo = CountryPo.getDefaultCountry()

    constructor() : super()

    constructor(userInfoPo: UserInfoPo) : super() {
        this.userInfoPo = userInfoPo
    }

    @BindView(R.id.phone)
    lateinit var uiPhoneTv: EditText
    @BindView(R.id.confirm)
    lateinit var uiConfirm: RadiusButton
    @BindView(R.id.area_code)
    lateinit var uiAreaCode: TextView

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("userInfoPo", userInfoPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.apply {
            userInfoPo = JSONObject.parseObject(getString("userInfoPo")).toJavaObject(UserInfoPo::class.java)
        }



        setHeadCommonTvHeadEvent(null, null)

        // Shown with a leading plus; for example, an areaCode of 44 is displayed as +44.
        uiAreaCode.text = "+${countryPo.areaCode}"

        // Preselect the country the server guesses for this user
        rxLifeScope.launch {
            // Retried up to three times. A country replaces the current one only when its
            // numberCode equals guessCountryNumberCode, so with no match the default stays, and
            // with several matches the last one wins.
            repository.getCountryList()!!.retry(3).await().let {
                it.list.forEach { countryPo ->
                    if (it.guessCountryNumberCode == countryPo.numberCode) {
                        // Qualified because the lambda parameter countryPo shadows the field.
                        this@BindPhoneFragment.countryPo = countryPo

                        uiAreaCode.text = "+${this@BindPhoneFragment.countryPo.areaCode}"
                    }
                }
            }
        }

        uiConfirm.setSelectStatus(false, false)

        uiPhoneTv.addTextChangeListener { type, text ->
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

    @OnClick(R.id.confirm)
    fun onClickConfirm() {
        val phone = uiPhoneTv.text.toString()

        val errorMsg = verifyAccount(phone)
        if (errorMsg != null) {
            ToastUtils.show(errorMsg)
            return
        }

        rxLifeScope.launch({
                               // The bare number and the selected country's numberCode are sent as
                               // separate arguments.
                               repository.toGetBindPhoneCode(phone, countryPo.numberCode).await()
                               ToastUtils.show(getString(R.string.app_text197))
                               // Unlike the email flow, this passes false and the chosen country
                               // rather than null; userInfoPo must be non-null here.
                               skipToFragment(BindInputCodeFragment(false, phone, userInfoPo!!, 4, countryPo))

                           }, {
            if (it is ParseException) {
                ToastUtils.show(it.message)
            } else {
                ToastUtils.show(getString(R.string.app_text199))
            }
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }

    @OnClick(R.id.area_code)
    fun onClickSelectCountry() {
        // The dialog callback overwrites countryPo with the user's choice and refreshes the label
        // to match.
        CountrySelectDialog(this) {
            this.countryPo = it
            uiAreaCode.text = "+${this.countryPo.areaCode}"
        }.showPopupWindow()
    }
}
