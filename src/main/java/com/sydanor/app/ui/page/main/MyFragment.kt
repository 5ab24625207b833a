/*
 * Shows the user's "my" page: avatar and nickname, navigation entries, and a table of
 * voice-assistant cells. On lazy load it fills the assistant table from uiSpeakerDatas, installs a
 * pull-to-refresh header and observes mainVM.userInfos, so each new user info redraws the header.
 * Each resume redraws from the cached value or, when there is none, asks mainVM to fetch it.
 * Tapping an assistant cell routes by the entry's tag to a bind or login fragment, or to a web
 * page.
 */
package com.sydanor.app.ui.page.main

import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.view.children

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.OnClicks
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.OneRefreshHeader
import com.sydanor.app.ui.page.alert.debug.MpaasBleDebugDialog
import com.sydanor.app.ui.page.other.AboutFragment
import com.sydanor.app.ui.page.other.SettingFragment
import com.sydanor.app.ui.page.other.UserInfoFragment
import com.sydanor.app.ui.page.push.PushMessageFragment
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.sydanor.app.ui.page.thirdverify.google.custom.GoogleBindSuccessFragment
import com.sydanor.app.ui.page.thirdverify.google.custom.GoogleLoginFragment
import com.sydanor.common.utils.getResString
import com.scwang.smart.refresh.layout.SmartRefreshLayout

@LayoutId(R.layout.fragment_my)
class MyFragment : BaseVmFragment() {
    /**
     * 语音助手容器
     */
    private val uiSpeakerCon: TableLayout by lazy { view!!.findViewById(R.id.my_speaker_con) }
    /**
     * Each of these lazy views calls view!!, so the first access must happen while the fragment's
     * view exists, otherwise it throws.
     */
    private val userName: TextView by lazy { view!!.findViewById(R.id.my_username) }
    private val userHead: ImageView by lazy { view!!.findViewById(R.id.my_user_head) }
    private val uiRefresh: SmartRefreshLayout by lazy { view!!.findViewById(R.id.my_refresh) }
    /**
     * The order must match the cell order in my_speaker_con, row by row, while tag is what
     * onClickAiSpeaker switches on, not the list position: the third cell, SmartThings, carries
     * tag 7.
     */
    private val uiSpeakerDatas = mutableListOf(
        UiSpeakerPo(R.mipmap.app_my_alexa3, R.string.my_fragment_alexa, 0),
        UiSpeakerPo(R.mipmap.app_my_assistant3, R.string.my_fragment_google_assistance, 1),
        UiSpeakerPo(R.mipmap.app_my_smartthings, R.string.app_text1041, 7),
        UiSpeakerPo(R.mipmap.alice, R.string.app_text1038, 5),
        UiSpeakerPo(R.mipmap.hass, R.string.app_text1039, 6),
    )

    override fun onLazyLoad() {
        super.onLazyLoad()
        initAiSpeakerTable()
        uiRefresh.apply {
            setRefreshHeader(OneRefreshHeader(this@MyFragment.context).setEnableLastTime(false).apply {
                setProgressResource(R.mipmap.icon_index_loading)
                setArrowResource(R.mipmap.icon_index_arror)
            })
            setOnRefreshListener {
                // Only a refresh that is actually in progress triggers a fetch, and the fetch's
                // second callback later stops the indicator.
                if (uiRefresh.isRefreshing) {
                    updateUserInfo()
                }
            }
        }
        // Bound to viewLifecycleOwner, so the observer is removed with the view rather than with
        // the fragment.
        mainVM.userInfos.observe(viewLifecycleOwner) {
            updateUserInfo(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // When info is already cached it is drawn at once with no fetch; otherwise it is
        // requested, and the fetch callback fills the header.
        if (mainVM.userInfos.value != null) {
            updateUserInfo(mainVM.userInfos.value!!)
        }else{
            updateUserInfo()
        }
    }

    /**
     * Asks mainVM for fresh info: the first callback draws the info it receives, the second stops
     * the refresh indicator if it is showing.
     */
    private fun updateUserInfo() {
        //更新最新用户信息
        mainVM.updateUserInfo({
            updateUserInfo(it)
        }, {
            if (uiRefresh.isRefreshing) {
                uiRefresh.finishRefresh()
            }
        })
    }

    private fun updateUserInfo(userInfoPo: UserInfoPo) {
        // Glide loads the avatar asynchronously, while the nickname is set immediately.
        GlideApp.with(this).load(userInfoPo.avatar).into(userHead)
        userName.setText(userInfoPo.nickname)
    }

    private fun showBleDebugDialog(view: View) {
        //显示 BLE 测试弹窗
        MpaasBleDebugDialog(this).showPopupWindow()
    }

    /**
     * Both my_setting and my_user_setting open SettingFragment.
     */
    @OnClicks(value = [OnClick(R.id.my_setting), OnClick(R.id.my_user_setting)])
    fun onClickSetting() {
        skipToFragment(SettingFragment())
    }

    @PreventQuickOnClick(R.id.my_head_con)
    fun onClickHead() {
        skipToFragment(UserInfoFragment())
    }

    @PreventQuickOnClick(R.id.my_message)
    fun onClickMessage() {
        skipToFragment(PushMessageFragment())
    }

    @PreventQuickOnClick(R.id.my_about_sydanor)
    fun onClickAboutSydanor() {
        skipToFragment(AboutFragment())
    }

    @PreventQuickOnClick(R.id.my_help_feedback)
    fun onClickHelpFeedback() {
        skipToWebView(HttpConfig.helpUrl, getResString(R.string.app_help))
    }

    @PreventQuickOnClick(R.id.my_third_party)
    fun onClickThirdPart() {
        skipToFragment(ThirdPartyServiceFragment())
    }


    private fun initAiSpeakerTable() {
        //绘制视图
        val childCount = uiSpeakerCon.childCount
        // count runs across rows, so the Nth cell overall takes entry N of uiSpeakerDatas, and
        // children that are not TableRows are skipped without using up an entry. The table must
        // hold no more cells than there are entries: two rows of three cells would reach index 5
        // and throw, since the list has five entries.
        var count = 0
        for (i in 0 until childCount) {
            val tableRow = uiSpeakerCon.getChildAt(i)
            if (tableRow is TableRow) {
                for (child in tableRow.children) {
                    val po = uiSpeakerDatas[count]
                    GlideApp.with(uiSpeakerCon).load(po.imageRes).into(child.findViewById<ImageView>(R.id.speaker_image))
                    child.findViewById<TextView>(R.id.speaker_name).setText(po.nameRes)
                    // The closure captures this cell's own po, so each cell reports its own entry.
                    child.setOnClickListener {
                        onClickAiSpeaker(po)
                    }
                    count++
                }
            }
        }
    }

    private fun onClickAiSpeaker(speakerPo: UiSpeakerPo) {
        // The branches for tags 0 and 1 return inside let, so the fallback login call below them
        // runs only while userInfos is still null.
        when (speakerPo.tag) {
            0 -> {
                mainVM.userInfos.value?.let {
                    // With info loaded, isLinkAlexa chooses between the pages: false, for example,
                    // leads to AmazonLoginFragment.
                    if (it.isLinkAlexa) {
                        skipToFragment(AmazonBindSuccessFragment())
                    } else {
                        skipToFragment(AmazonLoginFragment())
                    }
                    return
                }
                skipToFragment(AmazonLoginFragment())
            }
            1 -> {
                mainVM.userInfos.value?.let {
                    //是否绑定 谷歌
                    if (it.linkedOauthClient.contains("10")) {
                        skipToFragment(GoogleBindSuccessFragment())
                    } else {
                        skipToFragment(GoogleLoginFragment())
                    }
                    return
                }
                skipToFragment(GoogleLoginFragment())
            }
            // Each web-page tag opens the HttpConfig URL for that service, titled with the entry's
            // name string.
            2 -> {
                skipToWebView(HttpConfig.tiaoMaoAiUrl, getResString(speakerPo.nameRes))
                return
            }

            3 -> {
                skipToWebView(HttpConfig.xiaoMiAiUrl, getResString(speakerPo.nameRes))
                return
            }
            4 -> {
                skipToWebView(HttpConfig.baiDuAiUrl, getResString(speakerPo.nameRes))
                return
            }

            5->{
                skipToWebView(HttpConfig.alice, getResString(speakerPo.nameRes))
                return
            }
            6->{
                skipToWebView(HttpConfig.hass, getResString(speakerPo.nameRes))
                return
            }
            7->{
                skipToWebView(HttpConfig.smartthings, getResString(speakerPo.nameRes))
                return
            }
        }
    }

}
