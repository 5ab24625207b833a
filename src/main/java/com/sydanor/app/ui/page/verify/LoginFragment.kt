/*
 * Login screen that takes an account and password, lets the user pick a country, and offers
 * WeChat, Facebook, Google and visitor sign-in. Each sign-in method first fetches the privacy
 * agreement from the repository, then opens a UserClauseDialog holding an action object that
 * carries that method's credentials. onLazyLoad fills the fields, picks a country from the server
 * list, sets the network domain and wires listeners so the login button is enabled only while both
 * fields are non-empty. The companion property a exposes this fragment for the WeChat flow: it is
 * set before the WeChat call and cleared in onDestroy.
 */
package com.sydanor.app.ui.page.verify

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import app.sydanor.app.wxapi.WxLogin
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.repository.getSuggessDnsInLocal
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.checkEmail
import com.sydanor.app.lib.utils.checkPhone
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyAccount
import com.sydanor.app.lib.utils.verifyPassword
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.facebookLogin.FaceBookLoginManager
import com.sydanor.app.lib.utils.facebookLogin.OnLoginFaceBookSuccessListener
import com.sydanor.app.lib.utils.googleLogin.GoogleLoginManager
import com.sydanor.app.lib.utils.googleLogin.OnLoginSuccessListener
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.CountrySelectDialog
import com.sydanor.app.ui.page.alert.RegisterForDialog
import com.sydanor.app.ui.page.alert.UserClauseDialog
import com.sydanor.app.ui.page.other.DebugFragment
import com.sydanor.net.api.NetApi
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import rxhttp.retry

/**
 * The layout comes from the LayoutId annotation, and the lateinit views below are filled through
 * BindView, so they must not be read before the base class has bound them.
 */
@LayoutId(R.layout.fragment_login)
class LoginFragment() : BaseFragment() {
    /**
     * 是否明文显示密码
     */
    private var isClearText = false
    /**
     * These two flags say whether the account field and the password field are non-empty. The
     * login button is shown as selected only when both are true.
     */
    private var isUiEmail = false
    private var isUiPwd = false
    /**
     * Starts as the default country and is replaced by the server match in onLazyLoad or by a
     * choice in a country dialog. It is also passed to ForgetPwdFragment and shown in the visitor
     * dialog.
     */
    var countryPo: CountryPo.CountryPoInfoPo = CountryPo.getDefaultCountry()

    /**
     * 注册离开 携带账号密码显示
     */
    var imel: String? = null
    var reqPwd: String? = null

    /**
     * Used to prefill the account and password. The values live only in fields, so
     * onSaveInstanceState must store them: after recreation Android builds fragments through the
     * no-argument constructor.
     */
    constructor(imel: String?, pwd: String?) : this() {
        this.imel = imel
        this.reqPwd = pwd
    }

    /**
     * Writes the prefill values under the same keys that onLazyLoad reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imel", imel)
        outState.putString("reqPwd", reqPwd)
    }


    override fun onLazyLoad() {
        super.onLazyLoad()
        // When saved state exists it overrides the constructor values, and a missing key restores
        // as an empty string instead of null.
        instanceState?.run {
            imel = getString("imel", "")
            reqPwd = getString("reqPwd", "")
        }
        ImmersionBar.with(this).statusBarDarkFont(true)
            .statusBarView(view?.findViewById<View>(R.id.head_full_screen)).init()
        rxLifeScope.launch {
            // Fetches the country list with up to three retries. The country whose numberCode
            // equals guessCountryNumberCode is selected. If several match the last one wins, and
            // if none match the default stays.
            repository.getCountryList()!!.retry(3).await().run {
                for (po in list) {
                    if (guessCountryNumberCode == po.numberCode) {
                        countryPo = po
                        uiCountry.text = po.showName
                    }
                }
            }
        }
        initDnsDomain()
        // A null prefill shows as an empty field.
        uiEmail.setText(imel)
        uiPwd.setText(reqPwd)
        uiPwd.isClearText(isClearText)
        // The initial button state is computed from the prefilled text, because the listeners
        // below fire only on later edits.
        isUiEmail = !uiEmail.text.isNullOrEmpty()
        isUiPwd = !uiPwd.text.isNullOrEmpty()
        if (!isUiEmail || !isUiPwd) uiRadiusButton.setSelectStatus(
            false,
            false
        )
        else uiRadiusButton.setSelectStatus(true, true)
        // The code treats state 1 as the field becoming non-empty and state 2 as it becoming
        // empty. After the flag is set, the combined check in effect tests only the other field's
        // flag.
        uiEmail.addTextChangeListener { state, _ ->
            when (state) {
                1 -> {
                    isUiEmail = true
                    if (isUiEmail && isUiPwd) uiRadiusButton.setSelectStatus(true, true)
                }
                2 -> {
                    isUiEmail = false
                    if (!isUiEmail || !isUiPwd) uiRadiusButton.setSelectStatus(false, false)
                }
            }
        }
        uiPwd.addTextChangeListener { state, _ ->
            when (state) {
                1 -> {
                    isUiPwd = true
                    if (isUiEmail && isUiPwd) uiRadiusButton.setSelectStatus(true, true)
                }
                2 -> {
                    isUiPwd = false
                    if (!isUiEmail || !isUiPwd) uiRadiusButton.setSelectStatus(false, false)
                }
            }

        }
        // The debug entry shows on a test server. Elsewhere it stays hidden until the tap sequence
        // in onClickThirdLoginTv unlocks it.
        if (AppParams.isTestServer() == true) uiDebug.visibility = View.VISIBLE
        else uiDebug.visibility = View.GONE
    }


    fun initDnsDomain() {
        val ONLINE_TINY_DOMAIN = HttpConfig.DOHOME_DOMAIN.removePrefix("https://").removePrefix("http://")
        NetApi.setTinyDomain(ONLINE_TINY_DOMAIN)

        if (repository.getSuggessDnsInLocal() != null) {
            repository.getSuggessDnsInLocal()?.suggest?.let {
                // HttpConfig keeps the full https URL, while NetApi gets the bare host.
                val HTTP_DOMAIN = "https://${it}"
                HttpConfig.DOHOME_DOMAIN = HTTP_DOMAIN
                NetApi.setTinyDomain(it)
            }
        }
        // Each request retries up to three times, and a null suggestion leaves the current domain
        // unchanged.
        rxLifeScope.launch {
            val po = repository.getConfigByUs().retry(3).await()
            po.domain.suggest?.let {
                val HTTP_DOMAIN = "https://${it}"
                HttpConfig.DOHOME_DOMAIN = HTTP_DOMAIN
                NetApi.setTinyDomain(it)
            }
        }
        rxLifeScope.launch {
            val po = repository.getConfigByCn().retry(3).await()
            po.domain.suggest?.let {
                val HTTP_DOMAIN = "https://${it}"
                HttpConfig.DOHOME_DOMAIN = HTTP_DOMAIN
                NetApi.setTinyDomain(it)
            }
        }
    }

    private var debugClickLogoCount = 0
    private var debugClickTime: Long = 0

    private var debugClickTvCount = 0

    /**
     * Part of the hidden debug unlock. A logo tap starts a new 2500 ms window only when the last
     * window started more than 2500 ms ago. The tap count grows on every tap and is reset only by
     * a successful unlock.
     */
    @OnClick(2131297521)
    fun onClickLogoImage() {
        if ((System.currentTimeMillis() - debugClickTime) > 2500) {
            debugClickTime = System.currentTimeMillis()
        }
        debugClickLogoCount++
    }

    /**
     * Unlocks once both counts reach at least 4 and this tap falls within 2500 ms of the window
     * start. Example: four logo taps and then four taps here, all within 2.5 s of the first logo
     * tap, show the debug entry and reset both counts.
     */
    @OnClick(2131298195)
    fun onClickThirdLoginTv() {
        debugClickTvCount++
        if (debugClickTvCount > 3
            && debugClickLogoCount > 3 && (System.currentTimeMillis() - debugClickTime) < 2500
        ) {
            uiDebug.visibility = View.VISIBLE
            ToastUtils.show("点击debug进入选择")
            debugClickLogoCount = 0
            debugClickTvCount = 0

        }
    }

    @BindView(R.id.debug)
    lateinit var uiDebug: TextView

    @BindView(R.id.login_email)
    lateinit var uiEmail: EditText

    @PreventQuickOnClick(R.id.debug)
    fun onClickDebug() {
        skipToFragment(DebugFragment())
    }

    @BindView(R.id.login_country)
    lateinit var uiCountry: TextView

    @BindView(R.id.login_pwd)
    lateinit var uiPwd: EditText

    /**
     * Each tap flips between plain and hidden password text and swaps the eye icon to match.
     */
    @OnClick(R.id.login_pwd_show)
    fun onClickPwdShow() {
        isClearText = !isClearText
        uiPwd.isClearText(isClearText)
        if (isClearText) uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        else uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
    }

    @BindView(R.id.login_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    @PreventQuickOnClick(R.id.login_register)
    fun onClickRegister() {
        // The dialog gets method references, so choosing an option in it runs the same WeChat,
        // Facebook or Google handlers as the buttons on this screen, or opens RegisterFragment.
        val dialog =
            RegisterForDialog(
                requireContext(),
                this::onClickWeixin,
                this::onClickFacebook,
                this::onClickGoogle,
                this::toRegisterFragment
            )
        dialog.showPopupWindow()
    }


    fun toRegisterFragment() {
        skipToFragment(RegisterFragment())
    }

    @PreventQuickOnClick(R.id.login_country)
    fun onClickCountry() {
        // A selection updates both the stored country and its label.
        val dialog = CountrySelectDialog(this) { po ->
            countryPo = po
            uiCountry.text = po.showName
        }
        dialog.showPopupWindow()
    }

    @BindView(R.id.login_login_btn)
    lateinit var uiRadiusButton: RadiusButton

    @PreventQuickOnClick(R.id.login_login_btn)
    fun onClickLoginBtn() {
        if (null == countryPo) {
            ToastUtils.show(getString(R.string.app_text208))//请选择国家
            return
        }
        // Both values are trimmed, so surrounding spaces never reach validation or the request.
        val text_email = uiEmail.text.toString().trim()
        val text_pwd = uiPwd.text.toString().trim()
        // verifyPassword and verifyAccount return an error message, or null when the input passes.
        // The password is checked first, and the first message found is shown before the method
        // returns.
        verifyPassword(text_pwd)?.apply {
            ToastUtils.show(this)
            return
        }
        verifyAccount(text_email)?.apply {
            ToastUtils.show(this)
            return
        }
        //判断邮箱 还是手机号
        val isEmail: Boolean = checkEmail(text_email)
        if (!isEmail && !checkPhone(text_email)) {
            ToastUtils.show(getString(R.string.login_fragment_text3))//账号不是手机号和邮箱
            return
        }

        //获取协议链接
        rxLifeScope.launch({
            val po = repository.getPrivacyAgreement().await()
            val dialog = UserClauseDialog(
                requireContext(),
                AccountLoginAction(this@LoginFragment, isEmail, text_email, text_pwd, po)
            )
            dialog.showPopupWindow()
        }, { ToastUtils.show(it.message.toString()) })
    }

    /**
     * 忘记密码
     */
    @PreventQuickOnClick(R.id.forgotPwd)
    fun onClickForgetPwd() {
        // The trimmed account text and the selected country are carried into the reset-password
        // screen.
        val args = uiEmail.text.toString().trim()
        skipToFragment(ForgetPwdFragment(args, countryPo))
    }

    /**
     * 游客登录
     */
    @PreventQuickOnClick(R.id.visitor)
    fun onClickTourist() {
        showBottomDialog()
    }

    /**
     * 点击微信登录
     */
    @PreventQuickOnClick(R.id.weixin)
    fun onClickWeixin() {
        // Stores this fragment in the companion before starting WeChat login, so the fragment can
        // be reached through a while the WeChat step runs.
        a = this
        WxLogin.longWx()
    }

    /**
     * 点击facebook登录
     */
    @PreventQuickOnClick(R.id.face_book)
    fun onClickFacebook() {
        // The listener is registered before faceBookLogin is called. Only success continues,
        // passing the token and user id with null-safe access. Cancel and error do nothing.
        FaceBookLoginManager.getInstance()
            .initFaceBook(activity, object : OnLoginFaceBookSuccessListener {

                override fun OnSuccess(result: LoginResult?) {
                    faceBookLogin(result?.accessToken?.token, result?.accessToken?.userId)
                }

                override fun onCancel() {

                }

                override fun onError(error: FacebookException?) {

                }
            })
        FaceBookLoginManager.getInstance().faceBookLogin(context)
    }

    /**
     * 点击google登录
     */
    @PreventQuickOnClick(R.id.google)
    fun onClickGoogle() {
        //退出登录
        GoogleLoginManager.GoogleSingOut(activity, google_appid, OnClickGoogleSignOutListener())

        //登录google
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(google_appid)
            .requestEmail()
            .build();

        //开始google登录
        val signInIntent =
            GoogleSignIn.getClient(activity as Activity, gso).signInIntent
        // Request code 0 must match the 0 that onActivityResult passes to GoogleLoginManager, or
        // the result will not be treated as a Google sign-in.
        startActivityForResult(signInIntent, 0)
    }

    var mGoogleApiClient: GoogleApiClient? = null


    /**
     * Same flow as the other third-party logins, but with the WeChat code. A loading dialog shows
     * at start and is hidden in onFinally, on both success and error.
     */
    fun wxLoginByCode(code: String) {
        rxLifeScope.launch({
            val po = repository.getPrivacyAgreement().await()
            val dialog = UserClauseDialog(requireContext(), WxLoginByCodeTask(this@LoginFragment, po, code))
            dialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    @Deprecated("nouse")
    fun wxLogin(access_token: String?, openid: String?) {
        rxLifeScope.launch({
            val po = repository.getPrivacyAgreement().await()
            // Null token or openid values are sent as empty strings through orEmpty.
            val dialog = UserClauseDialog(requireContext(), WeChatLoginAction(this@LoginFragment, po, access_token.orEmpty(), openid.orEmpty()))
            dialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    private fun faceBookLogin(access_token: String?, openid: String?) {
        rxLifeScope.launch({
            val po = repository.getPrivacyAgreement().await()
            // Wraps the Facebook token and user id, turning nulls into empty strings, in the
            // action the clause dialog receives.
            val dialog = UserClauseDialog(requireContext(), FaceBookLoginLauncher(this@LoginFragment, po, access_token.orEmpty(), openid.orEmpty()))
            dialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    private fun googleLogin(id_token: String?, google_user_id: String?) {
        rxLifeScope.launch({
            val po = repository.getPrivacyAgreement().await()
            // Wraps the Google id token and user id in the same way for GoogleLoginLauncher.
            val dialog = UserClauseDialog(requireContext(), GoogleLoginLauncher(this@LoginFragment, po, id_token.orEmpty(), google_user_id.orEmpty()))
            dialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    /**
     * Builds the visitor bottom sheet. A layout of -1 by -2 means full width and content height.
     * The fragment must be attached, because the dialog is created from context and then accessed
     * with a non-null assertion.
     */
    private fun showBottomDialog() {
        val dialog = context?.run { Dialog(this, R.style.DialogTheme) }
        val view = View.inflate(context, R.layout.dialog, null)
        dialog!!.setContentView(view)
        dialog.window!!.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.main_menu_animStyle)
            setLayout(-1, -2)
        }
        dialog.show()
        val uiLoginCountryExperience: TextView =
            dialog.findViewById(R.id.login_country_experience)
        uiLoginCountryExperience.text = countryPo.showName
        // Changing the country hides the sheet while the selector is open. After a pick, the label
        // is updated and the same sheet is shown again.
        uiLoginCountryExperience.setOnClickListener {
            dialog.dismiss()
            val bottomDialogCountryDialog =
                CountrySelectDialog(this) { po ->
                    countryPo = po
                    uiLoginCountryExperience.text = po.showName
                    dialog.show()
                }
            bottomDialogCountryDialog.showPopupWindow()
        }
        // Continue starts the visitor login and then closes the sheet.
        dialog.findViewById<TextView>(R.id.rb_continue_experience).setOnClickListener {
            if (countryPo == null) {
                ToastUtils.show(getString(R.string.app_text208))//请选择国家
                return@setOnClickListener
            }
            temporaryLogin()
            dialog.dismiss()
        }
    }

    /**
     * 游客登录
     */
    fun temporaryLogin() {
        rxLifeScope.launch({
            val po = repository.getPrivacyAgreement().await()
            // TemporaryLoginAction carries only the fragment and the agreement, with no
            // credentials.
            val dialog = UserClauseDialog(requireContext(), TemporaryLoginAction(this@LoginFragment, po))
            dialog.showPopupWindow()
        }, onError = { ToastUtils.show(it.message.toString()) }, onStart = {
            showLoadingDialog {}
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    /**
     * google Activity的返回的帮助类
     * requestCode == 0 表示这是google登录
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // GoogleLoginManager compares requestCode with 0, and on success it hands back the id
        // token and user id for googleLogin.
        GoogleLoginManager.onActivityResult(requestCode, data, 0,
            object : OnLoginSuccessListener {
                override fun onSuccessResult(result: String?, id: String?) {
                    googleLogin(result, id)
                }
            })
    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * 用于回调的伴生对象
     */
    companion object AFactory {
        /**
         * The same client id is used for Google sign-out and for requesting the id token.
         */
        const val google_appid = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"//google登录开放平台id
        /**
         * Backing field for a. Both names point at the same fragment reference.
         */
        var loginfragmen: LoginFragment? = null
        var a: LoginFragment?
            get() = loginfragmen
            set(value) {loginfragmen = value}
    }

    override fun onDestroy() {
        // Clears the static reference so the companion does not keep a destroyed fragment. It is
        // cleared whichever instance set it.
        a = null
        super.onDestroy()
    }


}
