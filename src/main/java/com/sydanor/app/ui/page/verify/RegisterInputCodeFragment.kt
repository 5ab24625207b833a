/*
 * Shows the page where a user enters the verification code sent to an email address or phone
 * number during registration. Account details come from the constructor, or from the saved bundle
 * when the fragment is recreated, and are read back in onLazyLoad. onLazyLoad then starts a
 * 60-second countdown that blocks resending and shows the prompt text. Once the code field is
 * full, the code is checked through the repository and, on success, passed on to
 * RegisterSetPwdFragment. The resend button requests a new code and restarts the countdown, and
 * the timer is cancelled when the view is destroyed.
 */
package com.sydanor.app.ui.page.verify

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils
import com.kenny.separatededittext.SeparatedEditText

@LayoutId(R.layout.fragment_register_input_code)
class RegisterInputCodeFragment : BaseFragment {

    @BindView(R.id.input_code_fragment_tv1)
    lateinit var uiTv1:TextView
    @BindView(R.id.input_code_fragment_code)
    lateinit var uiCode:SeparatedEditText
    @BindView(R.id.input_code_fragment_resend)
    lateinit var uiResend:TextView
    @BindView(R.id.input_code_fragment_error)
    lateinit var uiError:TextView
    /**
     * Seconds left on the resend countdown. Each tick lowers it by one before it is shown, so the
     * label counts 59, 58 and so on, and onFinish sets it back to 60.
     */
    var currentTickCount = 60
    //账号类型(true:邮箱 false:手机)
    var isEmail:Boolean = false
    var account:String? = null
    var countryPo: CountryPo.CountryPoInfoPo? = null
    /**
     * Runs for 60000 ms and ticks every 1000 ms. While it runs, the resend text is grey and cannot
     * be clicked.
     */
    private val countDownTimer: CountDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            currentTickCount--
            uiResend.setTextColor(Color.parseColor("#ff999999"))
            uiResend.setText(String.format(getString(R.string.app_text211), currentTickCount.toString()))
            uiResend.isClickable = false
        }
        override fun onFinish() {
            uiResend.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
            uiResend.setText(getString(R.string.app_text210))
            uiResend.isClickable = true
            uiCode.visibility = View.VISIBLE
            currentTickCount = 60
        }
    }
    //param:是否邮箱 账号 国家码
    constructor() : super()
    constructor(isEmail:Boolean,account:String,countryPo: CountryPo.CountryPoInfoPo?): this() {
        this.isEmail = isEmail
        this.account = account
        this.countryPo = countryPo
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        state.putBoolean("isEmail",isEmail)
        state.putString("account",account)
        // The country is stored as a JSON string, and onLazyLoad parses it back with fastjson.
        state.putString("countryPo",countryPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        val state = instanceState
        if(state!=null){
            isEmail = state.getBoolean("isEmail")
            account = state.getString("account","")
            // The safe call leaves countryPo null when the parse gives no object.
            countryPo = JSONObject.parseObject(state.getString("countryPo"))?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }

        countDownTimer.start()
        setHeadCommonTvHeadEvent(null,null)
        if(isEmail){
            uiTv1.text = String.format(getString(R.string.app_text212),account)
        }else{
            // The phone prompt needs countryPo for its area code, so a phone flow must supply a
            // country.
            uiTv1.text = String.format(getString(R.string.app_text213),countryPo!!.areaCode,account)
        }


        uiCode.setTextChangedListener(object : SeparatedEditText.TextChangedListener {
            override fun textChanged(charSequence: CharSequence) {}
            // Fires once every box of the separated field is filled. It also hides any error left
            // from an earlier attempt.
            override fun textCompleted(inputTextCode: CharSequence) {
                val code = inputTextCode.toString()
                uiError.visibility = View.GONE
                //去验证code
                rxLifeScope.launch({
                    if(!isEmail){//手机
                        // Without a country the phone check is skipped and the page stays as it
                        // is.
                        if(countryPo==null)return@launch
                        repository.checkPhoneVerificationCode(account!!,code,1,countryPo!!.numberCode).await()
                    }else{//邮箱
                        repository.checkEmailVerificationCode(account!!,code,1).await()
                    }
                    // The verified code is passed to the password page along with the account
                    // details.
                    this@RegisterInputCodeFragment.skipToFragment(RegisterSetPwdFragment(isEmail, account!!,code,countryPo))
                }, {
                    // On failure the error text and a toast appear, and the user can edit the code
                    // to retry.
                    uiError.visibility = View.VISIBLE
                    ToastUtils.show(getString(R.string.app_text214))
                }, {showLoadingDialog(title = getString(R.string.app_text215))}
                ,{hideLoadingDialog()})
            }
        })

    }

    @OnClick(R.id.input_code_fragment_resend)
    fun onClickResend(){
        rxLifeScope.launch({
            if(!isEmail){
                repository.toSendPhoneCodeWithRegister(account!!,countryPo!!.numberCode).await()
            }else{
                repository.toSendEmailCodeWithRegister(account!!,countryPo?.numberCode).await()
            }
            ToastUtils.show(getString(R.string.app_text216))
            // Restarts the countdown only once the send request succeeds.
            countDownTimer.start()
        }, {
            // A failed send shows the error message, and the countdown is not restarted.
            ToastUtils.show(it.message)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ticks so they no longer update views that have been torn down.
        countDownTimer.cancel()
    }
}
