/*
 * Runs the verification-code step of a forgotten-password flow for an email or phone account. Once
 * the code field reports completion, the code is checked through the repository, and on success
 * the fragment moves to ForgetSetPwdFragment with the account, code and country. A 60-second
 * CountDownTimer keeps the resend label disabled. It starts on lazy load, restarts after a resend
 * and is cancelled when the view is destroyed. Constructor values are saved in onSaveInstanceState
 * and read back in onLazyLoad before the timer starts.
 */
package com.sydanor.app.ui.page.verify

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.getRxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils
import com.kenny.separatededittext.SeparatedEditText

@LayoutId(R.layout.fragment_forget_input_code)
class ForgetInputCodeFragment : BaseFragment {

    @BindView(R.id.input_code_fragment_code)
    lateinit var uiCode: SeparatedEditText

    @BindView(R.id.input_code_fragment_resend)
    lateinit var uiResend: TextView

    @BindView(R.id.input_code_fragment_error)
    lateinit var uiError: TextView

    /**
     * Seconds shown on the resend label. Each tick lowers it by one, so the first tick shows 59,
     * and onFinish puts it back to 60.
     */
    var currentTickCount = 60

    //是否为邮箱登录
    var isEmail = false

    //账户名称（邮箱或手机）
    var account: String? = null

    //国家对象
    var countryPo: CountryPo.CountryPoInfoPo? = null

    /**
     * The no-argument form is used when the fragment is re-created, and its fields then come from
     * the saved state.
     */
    constructor()

    constructor(
        isEmail: Boolean,
        account: String,
        countryPo: CountryPo.CountryPoInfoPo?
    ) : super() {
        this.isEmail = isEmail
        this.account = account
        this.countryPo = countryPo
    }

    /**
     * countryPo is stored as a JSON string so onLazyLoad can parse it back into a CountryPoInfoPo.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isEmail", isEmail)
        outState.putString("account", account)
        outState.putString("countryPo", countryPo?.toJson())
    }

    /**
     * Runs for 60000 ms and ticks every 1000 ms. onFinish makes the label clickable again in the
     * theme blue.
     */
    private val countDownTimer: CountDownTimer =
        object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                uiResend.setTextColor(
                    getResColor(R.color.sydanor_theme_blue_548CFF)
                )

                uiResend.text = getString(R.string.app_text201)
                uiResend.isClickable = true
                uiCode.visibility = View.VISIBLE
                currentTickCount = 60
            }

            // Every tick keeps the label grey and not clickable while showing the remaining
            // seconds.
            override fun onTick(millisUntilFinished: Long) {
                currentTickCount--
                uiResend.setTextColor(Color.parseColor("#ff999999"))

                uiResend.text = String.format(
                    getString(R.string.app_text202),
                    currentTickCount.toString()
                )

                uiResend.isClickable = false
            }
        }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Saved values override the constructor fields only when instanceState exists, and this
        // runs before anything reads them.
        instanceState?.let {
            isEmail = it.getBoolean("isEmail")
            account = it.getString("account", "")
            countryPo = it.getString("countryPo")?.let { json ->
                JSONObject.parseObject(json)
                    .toJavaObject(CountryPo.CountryPoInfoPo::class.java)
            }
        }
        countDownTimer.start()

        setHeadCommonTvHeadEvent(null, null)

        uiCode.setTextChangedListener(object : SeparatedEditText.TextChangedListener {
            override fun textChanged(changeText: CharSequence?) {

            }

            // Called once the separated field is full. The error label is hidden first so a retry
            // starts clean.
            override fun textCompleted(text: CharSequence?) {
                val code = text.toString()
                uiError.visibility = View.GONE
                // The block runs the check, the second lambda handles failures, the third shows a
                // loading dialog before the work and the fourth hides it afterwards.
                getRxLifeScope().launch(
                    {
                        if (isEmail) {
                            repository.checkEmailVerificationCode(
                                account!!,
                                code,
                                2
                            ).await()
                        } else {
                            // The phone check also needs the country's numberCode.
                            countryPo?.let {
                                it.numberCode?.let { it1 ->
                                    repository
                                        .checkPhoneVerificationCode(
                                            account!!,
                                            code,
                                            2,
                                            it1
                                        ).await()
                                }
                            }
                        }
                        // Reached only if the awaited check did not throw, so the next page
                        // receives the code that was checked.
                        skipToFragment(
                            ForgetSetPwdFragment(
                                isEmail,
                                account!!,
                                code,
                                countryPo
                            )
                        )
                    },
                    {
                        // Any exception from the check shows the error label and a toast. The user
                        // stays on this page.
                        uiError.visibility = View.VISIBLE
                        ToastUtils.show(getString(R.string.app_text204))
                    },
                    { showLoadingDialog(title = getString(R.string.app_text205)) },
                    { hideLoadingDialog() }
                )
            }
        })
    }

    /**
     * In the email case the repository is called, and in the phone case only the toast is shown.
     * In both cases the countdown then restarts. On failure the exception message is shown as a
     * toast and the timer is not restarted.
     */
    @OnClick(R.id.input_code_fragment_resend)
    fun onClickResend() {
        getRxLifeScope().launch({
            when (isEmail) {
                true -> {
                    repository.toSendEmailCodeWithForget(account!!).await()
                    ToastUtils.show(getString(R.string.app_text206))
                }

                false -> {
                    ToastUtils.show(getString(R.string.app_text206))
                }
            }
            countDownTimer.start()
        }, {
            ToastUtils.show(it.message)
        })
    }

    /**
     * Cancelling stops later ticks from writing to views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer.cancel()
    }

}
