/*
 * Shows the signed-in user's profile: nickname, avatar and auth code, with actions to change the
 * avatar or name, copy the code, open the time zone and account pages, and log out. Profile data
 * is read from mainVM.userInfos. Each edit runs a repository request in rxLifeScope, with the
 * loading dialog shown on start and hidden on end, then calls mainVM.updateUserInfo with updateUI
 * as the callback to redraw. The isClearText flag is shared by the eye toggle and updateUI, so a
 * refresh keeps the chosen masking state. Logout ends the server session, opens the login page,
 * stores "no" under whetherLogin and redraws three kinds of home-screen widget.
 */
package com.sydanor.app.ui.page.other

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.ImageEngineImpl
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToLogin
import com.sydanor.app.lib.utils.verifyUserName
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.appWidget.device.QuickControlAppWidget
import com.sydanor.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.sydanor.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.common.utils.ClipboardUtils
import com.sydanor.common.utils.getResColor
import com.hjq.toast.ToastUtils
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import de.hdodenhof.circleimageview.CircleImageView
import java.io.FileInputStream
import java.io.InputStream

/**
 * 用户信息页
 */
@LayoutId(R.layout.fragment_user_info)
class UserInfoFragment : BaseVmFragment() {

    @BindView(R.id.user_info_headpic)
    lateinit var uiHeadPic: CircleImageView

    @BindView(R.id.user_info_name)
    lateinit var uiName: TextView

    @BindView(R.id.user_info_code)
    lateinit var uiCode: TextView

    /**
     * Masking state for the auth code, starting at false; it is passed to uiCode.isClearText on
     * every toggle and every updateUI.
     */
    private var isClearText = false

    /**
     * Re-reads the view model on each access, so it is null until profile data has been loaded.
     */
    private val userInfo get() = mainVM.userInfos.value

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.user_info_fragment_title), null)

        // Draws any cached profile at once; updateUI ignores null.
        updateUI(userInfo)
        if (userInfo == null) {
            // Fetches only when nothing is cached, and redraws through the callback when data
            // arrives.
            mainVM.updateUserInfo({ updateUI(it) })
        }

        view?.findViewById<ImageView>(R.id.user_info_pwd_show)?.also { view ->
            view.setOnClickListener {
                // For example, false becomes true and the icon switches to the "accordingto"
                // image; the next tap switches back.
                isClearText = !isClearText
                if (isClearText) {
                    view.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
                } else {
                    view.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
                }
                uiCode.isClearText(isClearText)
            }
        }
    }

    /**
     * Fills the name, avatar and code views; a null profile returns early and leaves the current
     * view content as it is.
     */
    fun updateUI(userInfo: UserInfoPo?) {
        if (userInfo == null) {
            return
        }
        uiName.text = userInfo.nickname
        GlideApp.with(this).load(userInfo.avatar).into(uiHeadPic)
        uiCode.text = userInfo.authCode
        // Reapplied after the text is set, so new text follows the current toggle state.
        uiCode.isClearText(isClearText)
    }

    /**
     * 点击头像
     */
    @PreventQuickOnClick(R.id.user_info_headpic)
    fun onClickHeadPic() {
        // Opens the gallery limited to images, with at most one selection.
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(ImageEngineImpl)
            .setMaxSelectNum(1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: java.util.ArrayList<LocalMedia>?) {
                    // Uses only the first result; an entry with a null realPath is skipped without
                    // feedback.
                    if (result != null && result.isNotEmpty() == true) {
                        result[0]?.realPath?.let {
                            uploadHeadpic(it)
                        }
                    }
                }

                override fun onCancel() {

                }
            })
    }

    /**
     * 上传头像到服务器
     */
    private fun uploadHeadpic(path: String) {
        var fis: InputStream? = null
        try {
            fis = FileInputStream(path)
            rxLifeScope.launch({
                // Reads the whole file into memory and adds a PNG data-URI prefix whatever the
                // picked file's actual format.
                val base64 = "data:image/png;base64," + Base64.encodeToString(fis!!.readBytes(), Base64.DEFAULT)

                // The returned object is not used; reaching the next line means the upload request
                // completed.
                val jsonObject: JSONObject = repository.toUploadHeadPic(base64).await()

                ToastUtils.show(getString(R.string.user_info_fragment_text5))
                // Re-fetches the profile so the avatar URL shown comes from the server.
                mainVM.updateUserInfo({ updateUI(it) })
            }, null, { showLoadingDialog() }, { hideLoadingDialog() })
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fis?.close()
        }
    }

    /**
     * 点击用户名
     */
    @PreventQuickOnClick(R.id.user_info_name)
    fun onClickName() {
        // Edit dialog prefilled with the current nickname, or empty if no profile is loaded.
        EditDialog(fragment = this,
            hint = getString(R.string.user_info_fragment_text9),
            content = userInfo?.nickname,
            rightClick = { text ->
                verifyUserName(text)?.also {
                    ToastUtils.show(it)
                } ?: let {
                    rxLifeScope.launch({
                        repository.toFixUserName(text).await()
                        ToastUtils.show(getString(R.string.user_info_fragment_text7))
                        mainVM.updateUserInfo({ updateUI(it) })
                    }, null, { showLoadingDialog() }, { hideLoadingDialog() })
                }
            }).showPopupWindow()

    }

    /**
     * 点击复制
     */
    @OnClick(R.id.user_info_copy)
    fun onClickCopy() {
        // Copies the raw auth code whatever the masking state.
        ClipboardUtils.copyText(userInfo?.authCode)
        ToastUtils.show(getString(R.string.user_info_fragment_text8))
    }

    /**
     * 点击时区
     */
    @OnClick(R.id.user_info_timezone_layout)
    fun onClickTimeZone() {
        SkipUtils.skip(TimeZoneFragment())
    }

    /**
     * 点击账号与安全
     */
    @OnClick(R.id.user_info_account_secuity_layout)
    fun onClickAccountSecuity() {
        // Opens the page only when a profile is loaded, passing the current profile object to it.
        userInfo?.also {
            skipToFragment(AccountSecuityFragment(it))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Refreshes shared profile state without a callback, since this page's views are no longer
        // in use.
        mainVM.updateUserInfo()
    }

    /**
     * 退出登陆
     */
    @PreventQuickOnClick(R.id.user_info_exit)
    fun onClickExitLogin() {
        ComfirmDialog(context = requireContext(),
            dialogTitle = getString(R.string.user_info_fragment_text1),
            dialogContent = getString(R.string.setting_fragment_text7),
            rightClick = {
                rxLifeScope.launch({
                    // The steps after this run only if logout succeeds; a failure shows the
                    // exception message as a toast.
                    repository.toLogout().await()
                    skipToLogin()
                    // Records the logged-out state; a null context skips the write through the
                    // safe calls in saveTitlePref.
                    saveTitlePref(context, "no")
                    val widgetManager = AppWidgetManager.getInstance(context)
                    val provider = QuickControlAppWidget()
                    // Each of the three widget providers is redrawn with the same arguments,
                    // followed by a "refresh" broadcast that names no target component.
                    provider.updateAppWidget(requireContext(), widgetManager, 0, false)
                    val intent = Intent()
                    intent.action = "refresh"
                    requireContext().sendBroadcast(intent)


                    val widgetManager1 = AppWidgetManager.getInstance(context)
                    // Same redraw and broadcast for the group widget.
                    val provider1 = GroupQuickControlAppWidget()
                    provider1.updateAppWidget(requireContext(), widgetManager1, 0, false)
                    val intent1 = Intent()
                    intent1.action = "refresh"
                    requireContext().sendBroadcast(intent1)


                    val widgetManager2 = AppWidgetManager.getInstance(context)
                    // Same redraw and broadcast for the scene widget.
                    val provider2 = SceneQuickControlAppWidget()
                    provider2.updateAppWidget(requireContext(), widgetManager2, 0, false)
                    val intent2 = Intent()
                    intent2.action = "refresh"
                    requireContext().sendBroadcast(intent2)
                }, { e -> ToastUtils.show(e.message) }, { showLoadingDialog() }, { hideLoadingDialog() })
            },
            rightColor = getResColor(R.color.app_colo2)

        ).showPopupWindow()
    }
    // 保存值
    fun saveTitlePref(context: Context?, text: String?) {
        // Writes to the private "user" preferences file; apply saves in the background without
        // returning a result.
        val editor = context?.getSharedPreferences("user", Context.MODE_PRIVATE)?.edit()
        editor?.putString("whetherLogin", text)
        editor?.apply()
    }

    @OnClick(2131298383)
    fun onClickPwdShow(image: ImageView) {
    }
}
