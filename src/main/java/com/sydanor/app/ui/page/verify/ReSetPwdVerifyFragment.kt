/*
 * Lets the user re-enter their current password, checks it with the server and, on success, opens
 * ResetPwdFragment with that password. The confirm button is switched on and off by text-change
 * events on the password field, and the eye icon toggles between plain and masked text. The
 * optional userInfoPo is saved as JSON in onSaveInstanceState and restored in onLazyLoad, so it
 * survives the fragment being recreated.
 */
package com.sydanor.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyPassword
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_reset_pwd_verify)
class ReSetPwdVerifyFragment(var userInfoPo: UserInfoPo? = null) : BaseFragment(){

    @BindView(R.id.set_pwd_fragment_tip)
    lateinit var uiTip : TextView

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd : EditText

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode : ImageView

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm : RadiusButton

    /**
     * Starts false, so the field begins masked; onClickPwdShow flips it and applies it to uiPwd.
     */
    var isClearText = false

    val mainVm = ViewModelProvider(
        MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    )[MainViewModel::class.java]

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores userInfoPo as a JSON string under "userInfoPo", or null when it is absent.
        // onLazyLoad reads the same key back.
        outState.putString("userInfoPo" , userInfoPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // Restoring happens before the UI setup, so userInfoPo holds the saved value whenever a
        // saved state exists. The safe call leaves userInfoPo null if parsing gives nothing.
        instanceState?.let {
            userInfoPo = JSONObject.parseObject(it.getString("userInfoPo"))?.toJavaObject(UserInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(null , null)
        // The button starts unselected until the listener below reports a change.
        uiConfirm.setSelectStatus(false , false)
        // Type 1 sets the button's status to true and type 2 sets it to false. Any other type
        // leaves it unchanged.
        uiPwd.addTextChangeListener { type, _ ->
            when(type){
                1->uiConfirm.setSelectStatus(true , true)
                2->uiConfirm.setSelectStatus(false , false)
            }
        }
    }

    /**
     * 明文密文切换
     */
    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow(){
        isClearText = !isClearText
        uiPwd.isClearText(isClearText)
        if (isClearText){
            // The icon changes together with the flag, so it always matches the current mode.
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        }else{
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    /**
     * 确认
     */
    @PreventQuickOnClick(R.id.set_pwd_fragment_confirm)
    fun onClickConfirm(){
        val pwd = uiPwd.text.toString()
        // verifyPassword returns null when the text passes. Otherwise it returns the message to
        // show, and no request is sent.
        val pwdTip = verifyPassword(pwd)
        if (pwdTip != null) {
            ToastUtils.show(pwdTip)
            return
        }
        // The lambdas are the body, the error handler, the start hook and the finally hook.
        // Showing and hiding the loading dialog therefore wraps the request.
        rxLifeScope.launch({
            repository.toCheckPwd(pwd).await()
            ToastUtils.show(getString(R.string.app_text220))
            // Navigation runs only after await() succeeds. The checked password is passed on to
            // ResetPwdFragment.
            skipToFragment(ResetPwdFragment(pwd))
        } , {
            // Only ParseException messages are toasted. Other failures end with just the dialog
            // hidden.
            if (it is ParseException){
                ToastUtils.show(it.message)
            }
        } , {
            showLoadingDialog()
        } , {
            hideLoadingDialog()
        })
    }

    /**
     * 忘记密码
     */
    @OnClick(R.id.set_pwd_fragment_pwd_forget)
    fun onClickForgetPwd(){
        skipToFragment(ForgetPwdFragment("", null))
    }
}
