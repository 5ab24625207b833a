/*
 * Lets the user set a new password in place of an old one, sends the change to the repository,
 * then clears the saved login info and goes to the login screen. The old password comes in through
 * the constructor, is written to the saved state and is read back in onLazyLoad, so it survives
 * re-creation. The confirm button starts deselected and is switched on or off by the text
 * listener. onClickConfirm checks the input locally before it starts the request.
 */
package com.sydanor.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.repository.setLoginInfo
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
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.hjq.toast.ToastUtils
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_reset_pwd)
class ResetPwdFragment : BaseFragment {

    /**
     * Built from MainViewModelStoreOwner rather than from this fragment, so the instance is shared
     * with anything else that asks that owner for MainViewModel.
     */
    val mainVm: MainViewModel = ViewModelProvider(MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)).get(MainViewModel::class.java)

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.set_pwd_fragment_tip)
    lateinit var uiTip: TextView

    var isClearText = false
    var oldPwd: String? = null

    constructor() : super()
    constructor(oldPwd: String) {
        this.oldPwd = oldPwd
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("oldPwd", oldPwd)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Runs only when instanceState is non-null; a missing key gives an empty string rather
        // than null.
        instanceState?.let { oldPwd = it.getString("oldPwd", "") }
        setHeadCommonTvHeadEvent(null, null)
        uiConfirm.setSelectStatus(false, false)
        uiPwd.addTextChangeListener { flag, _ ->
            when (flag) {
                1 -> uiConfirm.setSelectStatus(true, true)
                2 -> uiConfirm.setSelectStatus(false, false)
            }
        }
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow() {
        // The mode is flipped first so that the field and the icon below both follow the new
        // value.
        isClearText = !isClearText
        uiPwd.isClearText(isClearText)
        if (isClearText) {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @PreventQuickOnClick(R.id.set_pwd_fragment_confirm)
    fun onClickConfirm() {
        val pwd = uiPwd.text.toString()
        if (oldPwd == pwd) return ToastUtils.show(getString(R.string.app_text217)) //密码一样
        // A non-null result is an error message, and showing it ends the click without sending a
        // request.
        verifyPassword(pwd)?.let { return ToastUtils.show(it) }
        // The four lambdas are the request body, the error handler, the start step and the finish
        // step, so the loading dialog is hidden after both success and failure.
        rxLifeScope.launch({
            repository.toFixPwd(oldPwd!!, pwd).await()
            ToastUtils.show(getString(R.string.app_text218)) //修改密码成功
            // The stored login info is cleared before moving to the login screen.
            repository.setLoginInfo(null)
            skipToLogin(false)
        }, {
            // Only ParseException messages are shown; other errors end without a toast.
            if (it is ParseException) ToastUtils.show(it.message)
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }
}
