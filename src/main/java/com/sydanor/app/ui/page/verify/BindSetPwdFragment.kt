/*
 * Lets the user set a password while binding a phone number or email account, and finishes the
 * binding with the account and verification code it was given. The constructor arguments are
 * written to the saved-instance bundle and read back in onLazyLoad, so a fragment recreated
 * through the no-argument constructor gets the same values. The confirm handler checks the
 * password locally, then calls the phone or email bind request inside a lifecycle-bound coroutine.
 * On success it refreshes the shared user info and returns to MainActivity.
 */
package com.sydanor.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.verifyPassword
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils

import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_bind_set_pwd)
class BindSetPwdFragment : BaseFragment {

    /**
     * Built with the shared MainViewModelStoreOwner rather than this fragment, so the same
     * MainViewModel instance that other screens use is the one refreshed after binding.
     */
    val mainVm = ViewModelProvider(
        MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    ).get(MainViewModel::class.java)

    var isEmail = false
    var account: String? = null
    var code: String? = null
    var userInfoPo: UserInfoPo?=null
    var countryPo: CountryPo.CountryPoInfoPo? = null


    /**
     * Used when the fragment is recreated; the fields then stay null until onLazyLoad restores
     * them from the saved bundle.
     */
    constructor()
    constructor(
        isEmail: Boolean,
        account: String,
        code: String,
        userInfoPo: UserInfoPo,
        countryPo: CountryPo.CountryPoInfoPo?
    ):super(){
        this.isEmail = isEmail
        this.account = account
        this.code = code
        this.userInfoPo = userInfoPo
        this.countryPo = countryPo
    }


    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    var isClearText = false
    /**
     * These keys must match the ones read in onLazyLoad. userInfoPo and countryPo are stored as
     * JSON strings and may be null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isClearText", isClearText)
        outState.putBoolean("isEmail", isEmail)
        outState.putString("account", account)
        outState.putString("code", code)
        outState.putString("userInfoPo", userInfoPo?.toJson())
        outState.putString("countryPo", countryPo?.toJson())
    }
    
    override fun onLazyLoad() {
        super.onLazyLoad()
        // Runs only when a saved bundle exists. A missing account or code comes back as an empty
        // string rather than null.
        instanceState?.apply {
            isClearText = getBoolean("isClearText")
            isEmail = getBoolean("isEmail")
            account = getString("account", "")
            code = getString("code","")
            userInfoPo = JSONObject.parseObject(getString("userInfoPo"))?.toJavaObject(UserInfoPo::class.java)
            countryPo = JSONObject.parseObject(getString("countryPo"))?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }

        setHeadCommonTvHeadEvent(null, null)
        // The confirm button starts disabled until the password listener reports a change.
        uiConfirm.setSelectStatus(false,false)

        // A count of 1 enables the button and 2 disables it; any other value leaves the button as
        // it was.
        uiPwd.addTextChangeListener { count, _ ->
            when(count){
                1->{
                    uiConfirm.setSelectStatus(true, true)
                }
                2->{
                    uiConfirm.setSelectStatus(false,false)
                }
            }
        }
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow(){
        // The flag, the field's visibility mode and the icon change together so the icon always
        // matches what the field shows. The flag is also saved across recreation.
        isClearText = !isClearText
        uiPwd.isClearText(isClearText)
        if (isClearText){
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        }else{
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @PreventQuickOnClick(R.id.set_pwd_fragment_confirm)
    fun onClickConfirm(){
        val pwd =uiPwd.text.toString()
        // A non-null result is an error message; showing it ends the click before any request is
        // sent.
        verifyPassword(pwd)?.let {
            ToastUtils.show(it)
            return@onClickConfirm
        }

        // The four blocks are the request body, the error handler, the start hook that shows the
        // loading dialog and the end hook that hides it.
        rxLifeScope.launch(
            {
                if (!isEmail){
                    // 绑定手机
                    val countryCode = countryPo?.numberCode
                    // Phone binding needs a country code, so a missing country fails here and goes
                    // to the error handler instead of sending the request.
                    if (countryPo == null){
                        throw java.lang.IllegalStateException("countryPo为空")
                    }
                    // A null account, code or country code throws here, and that error is also
                    // routed to the error handler.
                    repository.toBindPhone(account!!, code!!, countryCode!!, pwd).await()
                }else{
                    // 绑定邮箱
                    repository.toBindEmail(account!!, code!!, pwd).await()
                }
                // The user info is refreshed before navigating, so MainActivity shows the newly
                // bound account.
                mainVm.updateUserInfo()
                finishToActivity(MainActivity::class.java)
                ToastUtils.show(getString(R.string.app_text200))
            },
            {
                // ParseException messages are shown as they are; other errors, including the
                // missing-country one, show their message or description.
                if (it is ParseException){
                    ToastUtils.show(it.message)
                } else {
                    ToastUtils.show(it.message ?: it.toString())
                }
            },
            {
                showLoadingDialog()
            },
            {
                hideLoadingDialog()
            }

        )
    }


}
