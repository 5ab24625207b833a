/*
 * Debug screen for choosing the server base URL. onLazyLoad fills the host field from the value
 * saved under "__debug_url" in Repository.backLoginNoClearDataMMKV, or from the test host if none
 * is saved. The preset buttons only rewrite the field. Confirm checks the text as an HttpUrl,
 * saves it and restarts the app. Cancel removes the saved key and restarts.
 */
package com.sydanor.app.ui.page.other

import android.widget.EditText

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.language.RestartAPPTool
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.hjq.toast.ToastUtils

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@LayoutId(R.layout.debug_fragment)
class DebugFragment : BaseFragment() {


    @BindView(R.id.host)
    lateinit var host: EditText

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent("Debug", null)
        // Shows the domain HttpConfig holds now, so it can be compared with the saved value loaded
        // into the field below.
        ToastUtils.show("${HttpConfig.DOHOME_DOMAIN}")
        // If backLoginNoClearDataMMKV is null, the safe call hands null to setText instead of the
        // default host.
        host.setText(
            Repository.backLoginNoClearDataMMKV?.getString(
                "__debug_url",
                "http://test.iot-cloud.example"
            )
        )

    }

    /**
     * Each preset handler below only replaces the field text; nothing is stored until confirm.
     */
    @OnClick(R.id.un_search_001)
    fun onClickhttp10() {
        host.setText("http://test.iot-cloud.example")
    }


    @OnClick(R.id.un_search_002)
    fun onClickhttp12() {
        host.setText("http://api-cn.iot-cloud.example")
    }


    @OnClick(R.id.un_search_003)
    fun onClickhttp13() {
        host.setText("http://api-us.iot-cloud.example")
    }


    @OnClick(R.id.un_search_004)
    fun onClickhttp14() {
        host.setText("http://pr.iot-cloud.example")
    }


    @OnClick(R.id.un_search_005)
    fun onClickhttp15() {
        host.setText("https://test.iot-cloud.example")
    }


    @OnClick(R.id.un_search_007)
    fun onClickhttp16() {
        host.setText("https://api-cn.iot-cloud.example")
    }


    @OnClick(R.id.un_search_008)
    fun onClickhttp17() {
        host.setText("https://api-us.iot-cloud.example")
    }


    @OnClick(R.id.un_search_009)
    fun onClickhttp18() {
        host.setText("https://pr.iot-cloud.example")
    }


    @OnClick(R.id.confirm_old)
    fun onClickConfirm() {
        // The right button reads the field again, so whatever it holds at that click is what gets
        // stored. The write is committed before restartAPP is called.
        ComfirmDialog(requireContext(), dialogContent = host.text.toString().trim(), rightClick = {
            val nh = host.text.toString().trim()
            val httpUrl: HttpUrl? = nh.toHttpUrlOrNull()
            if (httpUrl == null) {
                // A value toHttpUrlOrNull rejects, such as one with no http or https scheme, ends
                // the callback without saving or restarting.
                ToastUtils.show("")
                return@ComfirmDialog
            }
            Repository.backLoginNoClearDataMMKV?.putString("__debug_url", nh)
            Repository.backLoginNoClearDataMMKV?.commit()
            ToastUtils.show("")
            RestartAPPTool.restartAPP(requireContext(), 0)
        }).showPopupWindow()
    }

    @OnClick(R.id.cancel_debug)
    fun onClickCancelDebug() {
        // The key is removed rather than overwritten, so the next onLazyLoad shows the test host
        // again. The commit happens before the restart.
        Repository.backLoginNoClearDataMMKV?.remove(
            "__debug_url"
        )
        Repository.backLoginNoClearDataMMKV?.commit()
        ToastUtils.show("")
        RestartAPPTool.restartAPP(requireContext(), 0)

    }

}
