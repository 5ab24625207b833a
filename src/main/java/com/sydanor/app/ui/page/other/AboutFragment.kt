/*
 * Runs the About screen. On lazy load it fills the header and version text from cached data, then
 * starts two coroutines: one replaces the cached privacy agreement with a fresh copy, and one
 * checks whether a newer app version exists. The term and privacy clicks read the shared
 * `agreement` field, so they work once either the cached or the fetched agreement is present. The
 * other click handlers open feedback options, store pages, a share chooser or external pages.
 */
package com.sydanor.app.ui.page.other

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.bumptech.glide.request.RequestOptions
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.lib.repository.getPrivacyAgreementInLocal
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.FeedbackDialog
import com.sydanor.app.ui.page.alert.UpdateAppDialog
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.getResString
import com.hjq.toast.ToastUtils
import java.net.URI

@LayoutId(R.layout.fragment_about)
class AboutFragment : BaseFragment() {

    @BindView(R.id.about_version)
    lateinit var uiVersion: TextView

    @BindView(R.id.about_app_code)
    lateinit var uiAboutAppCode: ImageView

    @BindView(R.id.update_tv)
    lateinit var uiUpdateTv: View

    /**
     * Filled first from the local cache and then overwritten by the network result; while it is
     * null the clause clicks do nothing.
     */
    var agreement: AgreementPo? = null

    override fun onLazyLoad() {
        super.onLazyLoad()

        agreement = repository.getPrivacyAgreementInLocal()
        setHeadCommonTvHeadEvent(getString(R.string.about_fragment_title), null)

        // A release build shows only the version name. A debug build appends " release " and the
        // first host label, so version 1.2.0 with host api.example.com shows "1.2.0 release api".
        if (!Lg.isDebug) {
            uiVersion.text = String.format(getResString(R.string.about_fragment_app_version), AppUtils.getAppVersionName() + if (Lg.isDebug) " release" else "")
        } else {
            uiVersion.text = String.format(getResString(R.string.about_fragment_app_version), AppUtils.getAppVersionName() + if (Lg.isDebug) " release " + getConfigDomain() else "")
        }

        // The cached agreement stays in use until this request completes.
        rxLifeScope.launch {
            agreement = repository.getPrivacyAgreement().await()
        }

        rxLifeScope.launch {
            repository.getAppVersionInfo().await().run {
                // The update marker appears only when the remote code is strictly greater; an
                // equal or lower code leaves its visibility unchanged.
                if (versionCode > AppUtils.getAppVersionCode()) {
                    uiUpdateTv.visibility = View.VISIBLE
                }
            }
        }

        // The bundled QR image is shown until the remote image loads.
        GlideApp.with(this).applyDefaultRequestOptions(RequestOptions.placeholderOf(R.mipmap.app_qr_code_for_download)).load("https://app-download.example/static/image/qr.jpg").into(this.uiAboutAppCode)

        // Comparing with true makes a null result count as false, so the host label appears only
        // on a test server.
        if (AppParams.isTestServer() == true){
            view?.findViewById<TextView>(R.id.debug_url)?.apply {
                text = AppParams.testHost
                visibility = View.VISIBLE
            }
        }

    }

    @PreventQuickOnClick(R.id.about_helper)
    fun onClickEncourageUs() {
        // The first callback opens the help page in a web view; the second opens this app's store
        // listing.
        FeedbackDialog(context,{
            skipToWebView(HttpConfig.feedBackUrl, getString(R.string.app_help))
        },{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=" + AppUtils.getPackageName())

            if (intent.resolveActivity(AppUtils.getPackageManager()) != null) {
                startActivity(intent)
            } else { //可能手机没有安装可以处理该 Uri 的应用
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + AppUtils.getPackageName())
                // If neither the market URI nor the https URL resolves to an activity, the tap has
                // no effect.
                if (intent.resolveActivity(AppUtils.getPackageManager()) != null) {
                    startActivity(intent)
                }
            }
        }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.about_update)
    fun onClickFindUpdate() {
        // The loading dialog opens before the request and closes in onFinally, so it is dismissed
        // whether the call succeeds or fails; the version info itself is handed to the update
        // dialog.
        rxLifeScope.launch({
            repository.getAppVersionInfo().await().run {
                if (versionCode > AppUtils.getAppVersionCode()) {
                    UpdateAppDialog(requireContext(),this).showPopupWindow()
                } else {
                    ToastUtils.show(getString(R.string.about_fragment_text6))
                }
            }
        }, onStart = {showLoadingDialog()}, onFinally = { hideLoadingDialog() })
    }

    @PreventQuickOnClick(R.id.about_clause1)
    fun onClickServerClause() {
        // Nothing happens if the agreement or its URL is null; the privacy handler below follows
        // the same rule.
        agreement?.apply {
            termUrl?.let {
                skipToWebView(it, getResString(R.string.about_fragment_text4))
            }
        }
    }

    @PreventQuickOnClick(R.id.about_clause2)
    fun onClickPrivateClause() {
        agreement?.apply {
            privacyUrl?.let {
                skipToWebView(it, getResString(R.string.about_fragment_text3))
            }
        }
    }

    @PreventQuickOnClick(R.id.record_number)
    fun onClickRecordNumber(){
        skipToWebView("https://beian.miit.gov.cn/#/Integrated/recordQuery", null)
    }

    @OnClick(R.id.our_toktok)
    fun onClickToktok() {
        // Only the language code "zh" opens Douyin; every other language opens TikTok.
        if (LanguageUtils.getLanguage() == "zh"){
            SkipUtils.skipToDouyin()
        }else{
            SkipUtils.skipToTiktok()
        }
    }


    @OnClick(R.id.uiShare)
    fun onClickShare() {
        shareToApp("https://app-download.example/download/downLoad.html")
    }

    private fun shareToApp(text: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        // The activity is started from the application context rather than an Activity, which is
        // why FLAG_ACTIVITY_NEW_TASK is added. The app name is used as the chooser title.
        CommonInitImpl.context.startActivity(Intent.createChooser(intent, getResString(R.string.app_name)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    // First label of the configured server host, shown in debug builds
    private fun getConfigDomain(): String {
        val create = URI.create(HttpConfig.DOHOME_DOMAIN)
        // For example, the host "api.example.com" returns "api".
        return create.host.substring(0, create.host.indexOf("."))
    }

}
