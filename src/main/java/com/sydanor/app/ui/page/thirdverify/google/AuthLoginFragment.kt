/*
 * Runs the login screen, which supports email or phone login, tourist login with a device-derived
 * password, Google sign-in and Facebook login. Each login path has two stages: an outer coroutine
 * fetches the current privacy agreement and shows UserClauseDialog, and only the dialog's accept
 * callback starts a second coroutine that calls the matching repository login with the agreement's
 * term and privacy versions. When a login succeeds, the returned token is written to
 * AppParams.token, GoogleAuthDeepLinkActivity is opened and the host activity finishes. The
 * fragment's shared state is the selected countryPo and the password-visibility flag; countryPo
 * supplies the dialing code for account and tourist logins. Google sign-in leaves through
 * startActivityForResult and comes back through onActivityResult.
 */
package com.sydanor.app.ui.page.thirdverify.google

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.DeviceIdUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.checkEmail
import com.sydanor.app.lib.utils.facebookLogin.FaceBookLoginManager
import com.sydanor.app.lib.utils.facebookLogin.OnLoginFaceBookSuccessListener
import com.sydanor.app.lib.utils.googleLogin.GoogleLoginManager
import com.sydanor.app.lib.utils.googleLogin.OnLoginSuccessListener
import com.sydanor.app.lib.utils.checkPhone
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyAccount
import com.sydanor.app.lib.utils.verifyPassword
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.CountrySelectDialog
import com.sydanor.app.ui.page.alert.UserClauseDialog
import com.sydanor.app.ui.page.verify.ForgetPwdFragment
import com.sydanor.app.ui.page.verify.LoginFragment
import com.sydanor.app.ui.page.verify.RegisterFragment
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils

/**
 * Login screen for account, tourist, Google and Facebook login; every successful login stores the
 * token and moves to GoogleAuthDeepLinkActivity.
 */
@LayoutId(R.layout.fragment_login)
class AuthLoginFragment : BaseFragment() {

    @BindView(R.id.login_country)
    lateinit var uiCountry: TextView

    @BindView(R.id.login_email)
    lateinit var uiEmail: EditText

    @BindView(R.id.login_pwd)
    lateinit var uiPwd: EditText
    /**
     * Password visibility flag, false at start so the field begins in the masked mode; onLazyLoad
     * and onClickPwdShow both pass it to the isClearText extension on uiPwd.
     */
    private var isClearText = false

    @BindView(R.id.login_pwd_show)
    lateinit var uiPwdShowMode: android.widget.ImageView

    /**
     * Starts as the default country and is replaced only by the country dialog; its numberCode
     * goes with phone, email and tourist logins.
     */
    var countryPo: CountryPo.CountryPoInfoPo = CountryPo.getDefaultCountry()

    override fun onLazyLoad() {
        super.onLazyLoad()
        //状态栏透明和间距处理
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(view?.findViewById(R.id.head_full_screen))
            .init()
        // Applies the current flag before the user types, then labels the country view with the
        // default or previously chosen country.
        uiPwd.isClearText(isClearText)

        uiCountry.text = countryPo.showName
    }

    // region 按钮事件

    @PreventQuickOnClick(R.id.login_register)
    fun onClickRegister() {
        skipToFragment(RegisterFragment())
    }

    @PreventQuickOnClick(R.id.login_login_btn)
    fun onClickLoginBtn() {
        if (countryPo == null) {
            return ToastUtils.show(getString(R.string.app_text208))
        }
        // Both inputs are trimmed, so surrounding spaces never reach validation or the request.
        val account = uiEmail.text.trim().toString()
        val pwd = uiPwd.text.trim().toString()
        // The password is checked before the account; each verifier returns a message on failure
        // or null when valid, and the first message found is toasted and ends the click.
        val pwdResult = verifyPassword(pwd)
        if (null != pwdResult) {
            return ToastUtils.show(pwdResult)
        }
        val result = verifyAccount(account)
        if (null != result) {
            return ToastUtils.show(result)
        }

        val isEmail = checkEmail(account)
        if (isEmail || checkPhone(account)) {
            // The outer coroutine covers only the agreement fetch and the dialog; its loading
            // dialog wraps the fetch, and a failed fetch is toasted without showing the dialog.
            rxLifeScope.launch({
                // The user has to accept the current agreement versions before logging in
                val privacy = repository.getPrivacyAgreement().await()
                // The second argument is the accept callback, and the login request runs in its
                // own launch with its own loading dialog and error toast, so nothing is sent until
                // the user accepts the fetched versions.
                val userClauseDialog = UserClauseDialog(requireContext(), {

                    rxLifeScope.launch(
                        {
                            val userInfo = if (!isEmail) repository.toLoginByPhone(
                                account,
                                pwd,
                                privacy.termVersion,
                                privacy.privacyVersion,
                                countryPo.numberCode
                            )
                                .await() else repository.toLoginByEmail(
                                account,
                                pwd,
                                privacy.termVersion,
                                privacy.privacyVersion,
                                countryPo.numberCode
                            )
                                .await()
                            // The token is stored before skipToAuthActivity runs, so it is already
                            // set when the next activity is launched.
                            AppParams.token = userInfo.token
                            skipToAuthActivity()
                            activity?.finish()
                        },
                        { ToastUtils.show(it.message.toString()) },
                        { showLoadingDialog() },
                        { hideLoadingDialog() })
                })
                userClauseDialog
                    .showPopupWindow()
            }, { ToastUtils.show(it.message.toString()) }, onStart = {
                showLoadingDialog {}
            }, onFinally = {
                hideLoadingDialog()
            })
        } else {
            ToastUtils.show(getString(R.string.login_fragment_text3))
        }
    }

    @OnClick(R.id.login_pwd_show)
    fun onClickPwdShow() {
        // Each tap flips the flag, reapplies it to the field and swaps the icon, so the icon
        // always matches the current mode.
        isClearText = !isClearText
        uiPwd.isClearText(isClearText)
        if (isClearText) {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @PreventQuickOnClick(R.id.login_country)
    fun onClickCountry() {
        // The chosen country replaces countryPo and its label, and its numberCode is used by later
        // logins and the forgotten-password page.
        CountrySelectDialog(this) {
            countryPo = it
            uiCountry.text = it.showName
        }.showPopupWindow()
    }

    @PreventQuickOnClick(R.id.forgotPwd)
    fun onClickForgetPwd() {
        // The reset page receives the trimmed account text and the current country as they are at
        // the moment of the tap.
        skipToFragment(ForgetPwdFragment(uiEmail.text.trim().toString(), countryPo))
    }

    @PreventQuickOnClick(R.id.visitor)
    fun onClickTourist() {

        rxLifeScope.launch({
            // Tourist login uses the same agreement-then-dialog sequence, but it sends
            // DeviceIdUtils.getTempPwd() instead of typed credentials, along with the agreement
            // versions and countryPo.numberCode.
            val privacy = repository.getPrivacyAgreement().await()

            val userClauseDialog = UserClauseDialog(requireContext(), {
                rxLifeScope.launch(
                    {
                        val userInfo = repository.toLoginTemp(
                            DeviceIdUtils.getTempPwd(),
                            privacy.termVersion,
                            privacy.privacyVersion,
                            countryPo.numberCode
                        ).await()
                        AppParams.token = userInfo.token
                        skipToAuthActivity()
                        activity?.finish()
                    },
                    { ToastUtils.show(it.message.toString()) },
                    { showLoadingDialog() },
                    { hideLoadingDialog() })
            })
            userClauseDialog
                .showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    @PreventQuickOnClick(R.id.google)
    fun onClickGoogle() {
        // The options ask for the email and for an ID token tied to LoginFragment.google_appid;
        // the sign-in intent uses request code 0, which onActivityResult hands on for matching.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(LoginFragment.google_appid)
            .requestEmail()
            .build()
        startActivityForResult(GoogleSignIn.getClient(requireActivity(), gso).signInIntent, 0)
    }

    /** The Google sign-in started by onClickGoogle answers here (request 0). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // GoogleLoginManager is given the incoming request code, the data and 0 as the code to
        // match; on success, both strings are passed to googleLogin, with null turned into an
        // empty string.
        GoogleLoginManager.onActivityResult(requestCode, data, 0, object : OnLoginSuccessListener {
            override fun onSuccessResult(result: String?, id: String?) = googleLogin(result.orEmpty(), id.orEmpty())
        })
    }

    @PreventQuickOnClick(R.id.weixin)
    fun onClickWeixin() {
    }

    @PreventQuickOnClick(R.id.face_book)
    fun onClickFacebook() {
        // The listener is registered before the login starts; on success, the access token string
        // and user id go to faceBookLogin, with a missing result giving empty strings, while
        // cancel and error leave the screen unchanged.
        FaceBookLoginManager.getInstance().initFaceBook(activity, object : OnLoginFaceBookSuccessListener {
            override fun OnSuccess(result: LoginResult?) =
                faceBookLogin(result?.accessToken?.token.orEmpty(), result?.accessToken?.userId.orEmpty())

            override fun onCancel() {}

            override fun onError(error: FacebookException?) {}
        })
        FaceBookLoginManager.getInstance().faceBookLogin(context)
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    // endregion

    private fun wxLogin(accessToken: String, openid: String) {
        //微信第三方登录
        rxLifeScope.launch({
            // WeChat, Facebook and Google logins share one shape: fetch the agreement, show the
            // dialog, then send the term and privacy versions with the provider token and id; no
            // country code is included.
            val privacy = repository.getPrivacyAgreement().await()
            val userDialog = UserClauseDialog(requireContext(), {
                rxLifeScope.launch(
                    {
                        val userInfo =
                            repository.wechatLogin(
                                privacy.termVersion,
                                privacy.privacyVersion,
                                accessToken,
                                openid
                            ).await()
                        AppParams.token = userInfo.token
                        skipToAuthActivity()
                        activity?.finish()
                    }, { ToastUtils.show(it.message.toString()) },
                    { showLoadingDialog() },
                    { hideLoadingDialog() }
                )
            })
            userDialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })

    }

    private fun faceBookLogin(accessToken: String, openid: String) {
        rxLifeScope.launch({
            // Same two-stage flow as wxLogin; a failure in the outer fetch and a failure in the
            // inner login are toasted separately, each by its own coroutine.
            val privacy = repository.getPrivacyAgreement().await()
            val userDialog = UserClauseDialog(requireContext(), {
                rxLifeScope.launch(
                    {
                        val userInfo =
                            repository.faceBookLogin(
                                privacy.termVersion,
                                privacy.privacyVersion,
                                accessToken,
                                openid
                            ).await()
                        AppParams.token = userInfo.token
                        skipToAuthActivity()
                        activity?.finish()
                    }, { ToastUtils.show(it.message.toString()) },
                    { showLoadingDialog() },
                    { hideLoadingDialog() }
                )
            })
            userDialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })

    }

    private fun googleLogin(idToken: String, googleUserId: String) {
        rxLifeScope.launch({
            // idToken and googleUserId come from onActivityResult and may be empty strings when
            // GoogleLoginManager reported null.
            val privacy = repository.getPrivacyAgreement().await()
            val userDialog = UserClauseDialog(requireContext(), {
                rxLifeScope.launch(
                    {
                        val userInfo =
                            repository.googleLogin(
                                privacy.termVersion,
                                privacy.privacyVersion,
                                idToken,
                                googleUserId
                            ).await()
                        // As in the other paths, the token is saved before navigating, and any
                        // error from googleLogin leaves AppParams.token unchanged.
                        AppParams.token = userInfo.token
                        skipToAuthActivity()
                        activity?.finish()
                    }, { ToastUtils.show(it.message.toString()) },
                    { showLoadingDialog() },
                    { hideLoadingDialog() }
                )

            })
            userDialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })

    }

    /**
     * Shared end of every successful login: it launches GoogleAuthDeepLinkActivity from the host
     * activity and then finishes that host.
     */
    internal fun skipToAuthActivity() {
        startActivity(Intent(activity, GoogleAuthDeepLinkActivity::class.java))
        activity?.finish()
    }
}
