/*
 * Fragment for the code-entry step of binding a phone number or email. On lazy load it restores
 * its arguments from instanceState, starts a 60-second resend countdown, fills in the prompt and
 * waits for a full code. A complete code is checked through repository. When
 * userInfoPo.isReadySetPwd() is false it moves to BindSetPwdFragment with that code; otherwise
 * bindAccount binds the account, refreshes MainViewModel and returns to MainActivity.
 * onSaveInstanceState writes the same five keys that onLazyLoad reads, so the constructor
 * arguments survive when the fragment is recreated through the empty constructor.
 */
package com.sydanor.app.ui.page.verify

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils
import com.kenny.separatededittext.SeparatedEditText
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_bind_input_code)
class BindInputCodeFragment : BaseFragment {

    @BindView(R.id.input_code_fragment_code)
    lateinit var uiCode: SeparatedEditText

    @BindView(R.id.input_code_tv1)
    lateinit var uiTv1: TextView

    @BindView(R.id.input_code_fragment_error)
    lateinit var uiError: TextView

    @BindView(R.id.input_code_fragment_resend)
    lateinit var uiResend: TextView

    /**
     * Built with MainViewModelStoreOwner as the store, so this is the same MainViewModel instance
     * that any other code gets from that owner. updateUserInfo here therefore reaches that shared
     * instance.
     */
    val mainVm: MainViewModel = ViewModelProvider(
        MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    ).get(MainViewModel::class.java)

    /**
     * 重新发送验证码前剩余的秒数
     */
    var currentTickCount = 60

    /**
     * Counts 60 seconds in 1-second steps, but the shown number comes from currentTickCount, not
     * from the remaining milliseconds. The first tick turns 60 into 59.
     */
    private val countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
        override fun onFinish() {
            // Re-enables resend in the theme colour and shows uiCode. It resets currentTickCount
            // to 60 so the next start counts down from 59 again.
            uiResend.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
            uiResend.text = getString(R.string.app_text188)
            uiResend.isClickable = true
            uiCode.visibility = View.VISIBLE
            currentTickCount = 60
        }

        // Each tick greys out resend, makes it unclickable and shows the decremented count. This
        // keeps a second request from being sent while the timer runs.
        override fun onTick(p0: Long) {
            currentTickCount--
            currentTickCount
            uiResend.setTextColor(Color.parseColor("#ff999999"))
            uiResend.text =
                String.format(getString(R.string.app_text189), currentTickCount.toString())
            uiResend.isClickable = false
        }

    }

    /**
     * These defaults stay in place when the empty constructor is used, until onLazyLoad fills them
     * from instanceState.
     */
    var isEmail: Boolean = false
    /**
     * Reading this before it is assigned throws. onSaveInstanceState checks isInitialized to tell
     * whether onLazyLoad has run yet.
     */
    lateinit var account: String
    var userInfoPo: UserInfoPo? = null
    var function: Int? = null


    /**
     * 当前国家码
     */
    var countryPo: CountryPo.CountryPoInfoPo? = null

    /**
     * Used when the framework recreates the fragment; all fields then come from the saved bundle.
     */
    constructor()

    constructor(
        isEmail: Boolean,
        account: String,
        userInfoPo: UserInfoPo,
        function: Int,
        countryPo: CountryPo.CountryPoInfoPo?
    ) {
        this.isEmail = isEmail
        this.account = account
        this.userInfoPo = userInfoPo
        this.function = function
        this.countryPo = countryPo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Captured before super runs, so the not-yet-consumed restore bundle can still be used
        // below.
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        // Once account is set, the live fields are the current state and are saved.
        if (::account.isInitialized) {
            outState.putBoolean("isEmail",isEmail)
            outState.putString("account",account)
            // userInfoPo and countryPo are stored as JSON strings and parsed back with fastjson in
            // onLazyLoad. A null object is saved as a null string.
            outState.putString("userInfoPo",userInfoPo?.toJson())
            // account and function are set together, by the five-argument constructor or by the
            // restore in onLazyLoad.
            outState.putInt("function",function!!)
            outState.putString("countryPo",countryPo?.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            // Copies the keys across unchanged, so a second save before onLazyLoad runs still
            // keeps them.
            restoredState?.let {
                outState.putBoolean("isEmail",it.getBoolean("isEmail"))
                outState.putString("account",it.getString("account"))
                outState.putString("userInfoPo",it.getString("userInfoPo"))
                outState.putInt("function",it.getInt("function"))
                outState.putString("countryPo",it.getString("countryPo"))
            }
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.let {
            isEmail = it.getBoolean("isEmail")
            // Falls back to an empty account if the key is missing.
            account = it.getString("account", "")
            userInfoPo =
                JSONObject.parseObject(it.getString("userInfoPo"))
                    .toJavaObject(UserInfoPo::class.java)
            function = it.getInt("function")
            // The email flow saves no countryPo, so parseObject yields null and the safe call
            // keeps countryPo null.
            countryPo =
                JSONObject.parseObject(it.getString("countryPo"))
                    ?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }

        //倒计时开始
        countDownTimer.start()

        setHeadCommonTvHeadEvent(null, null)
        /**
         * 文字填充
         */
        if (isEmail) {
            uiTv1.text = String.format(getString(R.string.app_text190), account)
        } else {
            // The phone prompt puts the area code before the account; the email prompt above uses
            // only the account.
            uiTv1.text =
                String.format(getString(R.string.app_text191), countryPo?.areaCode, account)
        }

        /**
         * 输入监听
         */
        uiCode.setTextChangedListener(object : SeparatedEditText.TextChangedListener {
            override fun textChanged(changeText: CharSequence?) {

            }

            // The entered code arrives here from SeparatedEditText, and any error from an earlier
            // attempt is hidden first.
            override fun textCompleted(text: CharSequence?) {
                var code = text.toString()
                // 去除错误
                uiError.isVisible = false
                // Arguments are body, error handler, start and finally. A failed or thrown check
                // shows uiError and a toast. The loading dialog covers the whole request.
                rxLifeScope.launch({
                    if (!isEmail) {
                        // With a null countryPo the phone branch sends no request; only the
                        // loading dialog shows and hides.
                        if (countryPo != null) {
                            // 校验验证码
                            repository.checkPhoneVerificationCode(
                                account,
                                code,
                                function!!,
                                countryPo!!.numberCode
                            )
                                .await()
                            // Runs only after await returns, because a rejected code throws into
                            // the error handler first. The verified code is passed on to
                            // BindSetPwdFragment.
                            if (!userInfoPo!!.isReadySetPwd()) {
                                // 未设置密码则继续跳转到设置密码页面
                                skipToFragment(
                                    BindSetPwdFragment(
                                        isEmail,
                                        account,
                                        code,
                                        userInfoPo!!,
                                        countryPo
                                    )
                                )
                            } else {
                                // bindAccount starts its own coroutine with its own loading dialog
                                // and error handling.
                                bindAccount(account, code)
                            }
                        }
                    } else {
                        repository.checkEmailVerificationCode(account, code, function!!).await()
                        if (!userInfoPo!!.isReadySetPwd()) {
                            // 未设置密码则继续跳转到设置密码页面
                            skipToFragment(
                                BindSetPwdFragment(
                                    isEmail,
                                    account,
                                    code,
                                    userInfoPo!!,
                                    null
                                )
                            )
                        } else {
                            bindAccount(account, code)
                        }
                    }
                }, {
                    uiError.isVisible = true
                    ToastUtils.show(getString(R.string.app_text192))
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            }

        })
    }

    /**
     * 绑定账号
     */
    fun bindAccount(account: String, code: String) {
        // error() throws IllegalStateException into the handler below. Since that is not a
        // ParseException, a missing countryPo shows no toast.
        rxLifeScope.launch({
            if (!isEmail) {
                if (countryPo != null) {
                    repository.toBindPhone(account, code, countryPo!!.numberCode, null).await()
                } else {
                    error("countryPo为空")
                }
            } else {
                repository.toBindEmail(account, code, null).await()
            }

            // 更新用户信息
            mainVm.updateUserInfo()
            // 回到主页面
            finishToActivity(MainActivity::class.java)
            // Shown after finishToActivity is called, and only when the bind request has
            // succeeded.
            ToastUtils.show(getString(R.string.app_text195))

        }, {
            // Only ParseException messages are shown to the user; any other failure just hides the
            // loading dialog.
            if (it is ParseException) {
                ToastUtils.show(it.message)
            }
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }

    /**
     * 重新发送验证码
     */
    @OnClick(R.id.input_code_fragment_resend)
    fun onClickResend() {
        // Unlike the other two launches, this one shows no loading dialog. Any failure toasts its
        // message.
        rxLifeScope.launch({
            if (!isEmail) {
                if (countryPo != null) {
                    repository.toGetBindPhoneCode(account, countryPo!!.numberCode).await()
                } else {
                    // Shows the same string as the success path, but returns without restarting
                    // the countdown.
                    ToastUtils.show(getString(R.string.app_text196))
                    return@launch
                }
            } else {
                repository.toGetBindEmailCode(account).await()
            }

            // The countdown restarts only after the code request succeeds, and resend stays
            // disabled until onFinish.
            ToastUtils.show(getString(R.string.app_text196))
            // 重新开始倒计时
            countDownTimer.start()
        }, {
            ToastUtils.show(it.message)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops onTick and onFinish from touching uiResend and uiCode after the view is gone. The
        // timer is started again on the next onLazyLoad.
        countDownTimer.cancel()
    }


}
