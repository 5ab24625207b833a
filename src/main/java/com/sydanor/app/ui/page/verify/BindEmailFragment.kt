/*
 * Collects an email address to bind to the account in userInfoPo, asks the server to send a code
 * to it, and then opens BindInputCodeFragment so the code can be entered. onLazyLoad restores
 * userInfoPo from the saved bundle when there is one, sets up the header, and ties the confirm
 * button's state to the text field's change events. onClickConfirm checks the address locally with
 * verifyAccount before any request. The request runs in rxLifeScope, with a loading dialog shown
 * while it is in flight.
 */
package com.sydanor.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyAccount
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.common.utils.toJson
import com.hjq.toast.ToastUtils
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_bind_email)
class BindEmailFragment : BaseFragment {

    /**
     * Set by the one-argument constructor or restored in onLazyLoad; onClickConfirm force-unwraps
     * it, so it must be non-null by then.
     */
    var userInfoPo: UserInfoPo? = null

    constructor(userInfoPo: UserInfoPo) : super() {
        this.userInfoPo = userInfoPo
    }

    /**
     * Android recreates fragments through this no-argument constructor, which leaves userInfoPo
     * null until onLazyLoad reads it back from the bundle.
     */
    constructor() : super()

    @BindView(R.id.email)
    lateinit var uiEmailTv: EditText
    @BindView(R.id.confirm)
    lateinit var uiConfirm: RadiusButton


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as JSON under the same key that onLazyLoad parses back into a UserInfoPo.
        outState.putString("userInfoPo", userInfoPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.apply {
            userInfoPo = JSONObject.parseObject(getString("userInfoPo")).toJavaObject(UserInfoPo::class.java)
        }


        setHeadCommonTvHeadEvent(null, null)

        // Confirm starts unselected; the listener below selects it on type 1, deselects it on type
        // 2, and leaves it unchanged for any other type.
        uiConfirm.setSelectStatus(false, false)

        uiEmailTv.addTextChangeListener { type, text ->
            when (type) {
                1 -> {
                    uiConfirm.setSelectStatus(true, true)
                }
                2 -> {
                    uiConfirm.setSelectStatus(false, false)
                }
            }
        }
    }

    @OnClick(R.id.confirm)
    fun onClickConfirm() {
        val email = uiEmailTv.text.toString()

        // A non-null result is the message to show, and no request is sent.
        val errorMsg = verifyAccount(email)
        if (errorMsg != null) {
            ToastUtils.show(errorMsg)
            return
        }

        rxLifeScope.launch({
                               repository.toGetBindEmailCode(email).await()
                               skipToFragment(BindInputCodeFragment(true, email, userInfoPo!!, 4, null))
                               ToastUtils.show(getString(R.string.app_text185))
                           }, {
            // A ParseException's own message is shown as is; any other failure shows a generic
            // string.
            if (it is ParseException) {
                ToastUtils.show(it.message)
            } else {
                ToastUtils.show(getString(R.string.app_text187))
            }
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }
}
