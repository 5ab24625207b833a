/*
 * Language picker screen that marks the current choice and, after confirmation, saves it and
 * restarts the app. onLazyLoad reads the "locale_follow" flag or the app locale and passes the
 * result to select, which shows one check-mark image. Each row click sets isfollowSY and calls
 * changeLanguage. changeLanguage only opens a dialog; its confirm callback sets ischange, writes
 * locale_follow, either clears the saved language and country or applies a new Locale through
 * MultiLanguageUtil, and then restarts.
 */
package com.sydanor.app.ui.page.other

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.language.MultiLanguageUtil
import com.sydanor.app.lib.utils.language.SpUtil
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.main.index.IndexFragment
import com.sydanor.common.utils.getResString
import com.gyf.immersionbar.ImmersionBar

import java.util.Locale

@LayoutId(R.layout.fragment_language_layout)
class LanguageFragment : BaseVmFragment() {
    /**
     * Check mark for the follow-system row; select also falls back to it for any value it does not
     * list.
     */
    @BindView(R.id.bt_language_img)
    lateinit var sysImg: ImageView

    /**
     * Each ImageView from here on is the check mark select makes visible for one locale key.
     */
    @BindView(R.id.language_cn_im)
    lateinit var cnIm: ImageView

    @BindView(R.id.language_ru_uk)
    lateinit var ukIm: ImageView

    @BindView(R.id.language_en_im)
    lateinit var enIm: ImageView

    @BindView(R.id.language_ja_im)
    lateinit var jaIm: ImageView

    @BindView(R.id.language_de_im)
    lateinit var deIm: ImageView

    @BindView(R.id.language_es_im)
    lateinit var esIm: ImageView

    @BindView(R.id.language_fr_im)
    lateinit var frIm: ImageView

    @BindView(R.id.language_nl_im)
    lateinit var nlIm: ImageView

    @BindView(R.id.language_pt_im)
    lateinit var ptIm: ImageView

    @BindView(R.id.language_ru_im)
    lateinit var ruIm: ImageView

    //默认是false,确认切换语言后置为true
    var ischange = false

    var mcontext: Context? = null
    /**
     * Language code of the system locale, written by onClickTosys.
     */
    var DefaultLocale = ""

    //标记跟随系统开关是否打开的状态，默认是false
    var isfollowSY = false

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Light status bar icons, with the head_full_screen view used as the status bar spacer.
        setHeadCommonTvHeadEvent(getResString(R.string.app_text40028), null)
        ImmersionBar.with(this).statusBarDarkFont(false)
            .statusBarView(view?.findViewById(R.id.head_full_screen))
            .init()
        // With the flag "TRUE" the system row is marked. Otherwise the app locale's toString is
        // matched in select; for example, Locale("en", "US") gives "en_US" and marks enIm.
        if (SpUtil.getString("locale_follow") == "TRUE") {
            //跟随系统且已经打开状态
            var DefaultLocale: Locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) DefaultLocale =
                LocaleList.getDefault().get(0) else DefaultLocale = Locale.getDefault()
            select("", true)
        } else {
            var nowlacolourl = MultiLanguageUtil.getAppLocale(getContext()).toString()
            select(nowlacolourl, true)
        }
        mcontext = getContext()
    }


    @OnClick(R.id.language_sys)
    fun onClickTosys() {
        isfollowSY = true
        // From API 24 on, the first entry of the system LocaleList is used, and on older versions
        // Locale.getDefault(). Only its language code is kept in the field.
        var DefaultLocale: Locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) DefaultLocale =
            LocaleList.getDefault().get(0) else DefaultLocale = Locale.getDefault()
        this.DefaultLocale = DefaultLocale.language
        if (this.DefaultLocale == "" || this.DefaultLocale == "" || this.DefaultLocale == "" || this.DefaultLocale == "" ||
            this.DefaultLocale == "" || this.DefaultLocale == "" || this.DefaultLocale == "" || this.DefaultLocale == "" ||
            this.DefaultLocale == "" || this.DefaultLocale == ""
        ) {
            // Language and country both come from the system locale, so German set for Austria
            // passes "de" and "AT".
            val user_Language = DefaultLocale.language
            val user_Country = DefaultLocale.country
            changeLanguage(user_Language, user_Country)
        } else {
            changeLanguage("", "")
        }
        // changeLanguage returns as soon as the dialog is shown, and ischange is only set in its
        // confirm callback. So this call sees ischange as it was before the click.
        select("", ischange)
    }

    @OnClick(R.id.bt_language_zh_cn)
    fun onClickTozh_cn() {
        // Each fixed-language handler clears isfollowSY before changeLanguage. If the confirmed
        // change takes the first branch there, locale_follow is saved as "FALSE".
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_en)
    fun onClickToen() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_ja)
    fun onClickToja() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_de)
    fun onClickTode() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_es)
    fun onClickToes() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_fr)
    fun onClickTofr() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_nl)
    fun onClickTonl() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_pt)
    fun onClickTopt() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_ru)
    fun onClickToru() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    @OnClick(R.id.bt_language_uk)
    fun onClickTouk() {
        isfollowSY = false
        changeLanguage("", "")
        select("", ischange)
    }

    /**
     * 切换语言
     * user_Language 语言
     * user_Country 地区
     */
    private fun changeLanguage(user_Language: String, user_Country: String) {
        // Nothing is written until the right button is pressed. leftClick does nothing, so
        // dismissing the dialog leaves the saved settings and ischange as they were.
        ComfirmDialog(requireContext(), dialogContent = getString(R.string.app_text40041), leftClick = {}, rightClick = {
            //发生语言变化
            ischange = true
            if (user_Language == "" || user_Language == "" || user_Language == "" || user_Language == "" ||
                user_Language == "" || user_Language == "" || user_Language == "" || user_Language == "" ||
                user_Language == "" || user_Language == ""
            ) {
                // In this branch the saved flag mirrors isfollowSY, i.e. whether the system row
                // opened this dialog.
                if (isfollowSY) {
                    //如果选中跟随系统开关
                    SpUtil.saveString("locale_follow", "TRUE")
                } else {
                    //如果未打开跟随系统开关
                    SpUtil.saveString("locale_follow", "FALSE")
                }
            } else {
                // In the other branch the flag is saved as "TRUE" no matter which row was clicked.
                SpUtil.saveString("locale_follow", "TRUE")
            }
            if (TextUtils.isEmpty(user_Language) && TextUtils.isEmpty(user_Country)) {
                //这是跟随系统 则本地存的语言变量设置成""
                SpUtil.saveString("locale_language", "")
                SpUtil.saveString("locale_country", "")
            } else {
                //设置用户选择的语言和国家
                val locale = Locale(user_Language, user_Country)
                // When at least one part is non-empty, a Locale is built from both parts, for
                // example Locale("fr", "FR"), and applied before the restart.
                MultiLanguageUtil.changeAppLanguage(getContext(), locale, true)
            }
            val i = Intent(getContext(), IndexFragment::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            //重启app
            MultiLanguageUtil.restartApp(getContext())
        }).showPopupWindow()
    }

    /**
     * ischange 是否发生语言变化，true：是
     * language 传过来的语言
     */
    fun select(language: String, ischange: Boolean) {
        // With ischange false nothing is changed; onLazyLoad passes true so the saved choice is
        // marked on load. Images are only made visible here, never hidden, so an earlier mark
        // stays shown.
        if (ischange) {
            // Keys are in Locale.toString form, language_country, matching what onLazyLoad passes.
            when (language) {
                "" -> {
                    sysImg.visibility = View.VISIBLE
                }
                "zh_CN" -> {
                    cnIm.visibility = View.VISIBLE
                }
                "de_DE" -> {
                    deIm.visibility = View.VISIBLE
                }
                "en_US" -> {
                    enIm.visibility = View.VISIBLE
                }
                "ja_JP" -> {
                    jaIm.visibility = View.VISIBLE
                }
                "es_ES" -> {
                    esIm.visibility = View.VISIBLE
                }
                "fr_FR" -> {
                    frIm.visibility = View.VISIBLE
                }
                "nl_NL" -> {
                    nlIm.visibility = View.VISIBLE
                }
                "pt_PT" -> {
                    ptIm.visibility = View.VISIBLE
                }
                "ru_RU" -> {
                    ruIm.visibility = View.VISIBLE
                }
                "uk_UK" -> {
                    ukIm.visibility = View.VISIBLE
                }
                else -> {
                    sysImg.visibility = View.VISIBLE
                }
            }
        }
    }

}
