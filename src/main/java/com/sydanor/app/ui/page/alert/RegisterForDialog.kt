/*
 * Offers four sign-in choices through four handlers, each tagged with its own view id. Every
 * handler dismisses the dialog first and only then calls the matching callback the caller passed,
 * and each callback defaults to doing nothing.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.view.View
import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseDialog

/**
 * 登录注册弹出框
 */
@LayoutId(R.layout.dialog_login_register)
class RegisterForDialog
/**
 * The fragment parameter is a nullable Context handed straight to BaseDialog as its context.
 */
constructor(
    fragment: Context?,
    private val wxClick: () -> Unit = {},
    private val facebookClick: () -> Unit = {},
    private val googleClick: () -> Unit = {},
    private val emalregisterClick: () -> Unit = {}
) : BaseDialog(context = fragment) {

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
    }

    @PreventQuickOnClick(R.id.login_weixin_view)
    fun onClickWeixin() {
        dismiss(true)
        wxClick()
    }

    @PreventQuickOnClick(R.id.google_view)
    fun onClickGoogle() {
        dismiss(true)
        googleClick()
    }


    @PreventQuickOnClick(R.id.facebook_view)
    fun onClickFacebook() {
        dismiss(true)
        facebookClick()
    }

    @PreventQuickOnClick(R.id.email_login_btn)
    fun onClickrReg() {
        dismiss(true)
        emalregisterClick()
    }
}
