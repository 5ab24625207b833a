/*
 * Keeps the app language in SpUtil under "locale_language" and "locale_country", and wraps a
 * context with that locale at attach time. It compares the screen's locale with the saved or the
 * system one. It switches the running resources to a new locale, optionally saving the choice.
 */
package com.sydanor.app.lib.utils.language

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import java.util.Locale

/**
 * 多语言: 按保存的语言包装 Context, 切换并保存语言
 */
object MultiLanguageUtil {

    /**
     * 保存的语言; 没有保存时为系统语言
     */
    fun getAppLocale(context: Context?): Locale {
        val language = SpUtil.getString(context, "locale_language")
        val country = SpUtil.getString(context, "locale_country")
        // An empty saved language means none was chosen, so the system locale is used; the country
        // may be empty, since SpUtil returns "" for missing keys.
        return if (!TextUtils.isEmpty(language)) Locale(language, country) else systemLocale()
    }

    private fun systemLocale(): Locale =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) LocaleList.getDefault().get(0) else Locale.getDefault()

    private fun currentLocale(context: Context): Locale {
        val config = context.resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales.get(0) else config.locale
    }

    /**
     * 在 Application/Activity 的 attachBaseContext 中调用(此时 AppInit 还未初始化, 从 base 读取设置)
     */
    fun attachBaseContext(base: Context): Context {
        val language = SpUtil.getString(base, "locale_language")
        // Without a saved language, base is returned unchanged and the app follows the system
        // locale.
        if (TextUtils.isEmpty(language)) return base
        // A copy, so base's own configuration stays untouched and only the returned context
        // carries the locale.
        val config = Configuration(base.resources.configuration)
        config.setLocale(getAppLocale(base))
        return base.createConfigurationContext(config)
    }

    /**
     * 当前界面语言是否与设置相同
     */
    fun isSameWithSetting(context: Context): Boolean =
        currentLocale(context).language == getAppLocale(context).language &&
                currentLocale(context).country == getAppLocale(context).country

    /**
     * 当前界面语言是否与系统语言相同
     */
    fun isSameWithSettingxitong(context: Context): Boolean =
        currentLocale(context).language == systemLocale().language

    fun changeAppLanguage(context: Context?, locale: Locale, persist: Boolean) {
        if (context == null) return
        val resources = context.resources
        val config = resources.configuration
        // Unlike attachBaseContext, this edits the configuration of these resources in place
        // rather than building a new context; restartApp relaunches the app when the whole UI must
        // follow.
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
        if (persist) {
            SpUtil.saveString(context, "locale_language", locale.language)
            SpUtil.saveString(context, "locale_country", locale.country)
        }
    }

    fun restartApp(context: Context?) {
        if (context == null) return
        RestartAPPTool.restartAPP(context, 0)
    }
}
