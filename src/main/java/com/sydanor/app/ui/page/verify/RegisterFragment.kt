/*
 * Registration entry screen where the user picks a country and enters an email or phone number,
 * then a verification code is requested and the screen moves to code entry. On lazy load it
 * fetches the country list to preselect a country and wires listeners that toggle the register
 * button. The fetch and the country dialog both set countryPo and uiCountry together, so the code
 * request uses the country that is shown.
 */
package com.sydanor.app.ui.page.verify

import android.text.Editable
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.checkEmail
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyAccount
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.CountrySelectDialog
import com.sydanor.common.utils.getResString
import com.google.android.material.internal.TextWatcherAdapter
import com.hjq.toast.ToastUtils
import rxhttp.retry

@LayoutId(R.layout.fragment_register)
class RegisterFragment :
    BaseFragment() {

    @BindView(R.id.register_btn)
    lateinit var uiRadiusButton: com.sydanor.app.ui.cview.RadiusButton

    @BindView(R.id.register_country)
    lateinit var uiCountry: TextView

    @BindView(R.id.register_email)
    lateinit var uiAccount: EditText
    /**
     * Starts as the default country so a code can still be requested if the list fetch fails or
     * finds no match.
     */
    var countryPo: CountryPo.CountryPoInfoPo = CountryPo.getDefaultCountry()


    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
        //获取 默认的国家编号
        rxLifeScope.launch {
            // A failed request is retried up to three times before the error ends this coroutine.
            val po = repository.getCountryList()!!.retry(3).await()
            // The loop does not stop at a match, so if several entries share the guessed code, the
            // last one wins.
            po.list.forEach { if (po.guessCountryNumberCode == it.numberCode) {
                countryPo = it
                uiCountry.text = it.showName
            }}
        }

        // The button stays disabled until the account listener reports state 1; state 2 disables
        // it again, and other states leave it unchanged.
        uiRadiusButton.setSelectStatus(false,false)
        //监听 邮箱、手机号输入 框的变动情况 动态 设置 按钮的状态
        uiAccount.addTextChangeListener { state, obj ->
            when(state){
                1 -> {
                    uiRadiusButton.setSelectStatus(true,true)
                }
                2 -> {
                    uiRadiusButton.setSelectStatus(false,false)
                }
            }
        }
        uiCountry.addTextChangedListener(object : TextWatcherAdapter(){
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Clearing the country disables the button, but non-empty text does not re-enable
                // it.
                if (s.toString().isEmpty()) uiRadiusButton.setSelectStatus(false,false)
            }

        })

    }

    //验证完成之后，跳转到 输入验证码的页面
    @PreventQuickOnClick(R.id.register_btn)
    fun onClickBtn(){
        if(countryPo == null){
            ToastUtils.show(getString(R.string.app_text209))
            return
        }
        // Blank text, or text containing the app_text286 string, counts as no country chosen.
        if (uiCountry.text.toString().trim()?:"" == "" || uiCountry.text.contains(
                getResString(R.string.app_text286).toString()
            )){
            ToastUtils.show(getString(R.string.app_text209))
            return
        }

        val account = uiAccount.text.toString().trim()?:""
        // A non-null result is an error message, which is shown before stopping.
        verifyAccount(account)?.let {
            ToastUtils.show(it)
            return
        }
        // Picks whether the email or the phone endpoint is called.
        val isEmail = checkEmail(account)
        // The lambdas are the body, the error handler, the start hook and the end hook. Navigation
        // runs only after the send request completes without error.
        rxLifeScope.launch(
            {
                //发送验证码
                if (isEmail) {
                    repository.toSendEmailCodeWithRegister(account, countryPo.numberCode)
                } else {
                    repository.toSendPhoneCodeWithRegister(account, countryPo.numberCode)
                }.await()

              //跳转至输入验证码界面
                 skipToFragment(
                     RegisterInputCodeFragment(
                        isEmail,account, countryPo))

            },
            { ToastUtils.show(it.message.toString()) },
            { showLoadingDialog() },
            { hideLoadingDialog() }
        )
    }

    @OnClick(R.id.register_country)
    fun onClickCountry(){
        CountrySelectDialog(this){
            countryPo = it
            uiCountry.text = it.showName
        }.showPopupWindow()
    }

}
