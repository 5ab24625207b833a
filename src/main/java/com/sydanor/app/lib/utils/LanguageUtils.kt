/*
 * Reports the app's language code and the device's time zone id.
 */
package com.sydanor.app.lib.utils

import android.content.Context

import com.sydanor.app.SydaNorApplication
import com.sydanor.common.init.CommonInitImpl

import java.util.Locale
import java.util.TimeZone

object LanguageUtils {
    /**
     * A non-empty reLanguage set on the application wins over the system locale; otherwise the
     * locale's language code, such as en, is returned.
     */
    fun getLanguage(pContext: Context = CommonInitImpl.context): String {
        var language = ""
        val locale: Locale = pContext.resources.configuration.locale
        val reLanguage = SydaNorApplication.reLanguage
        if (reLanguage != null && reLanguage != "") {
            return reLanguage
        }
        language = locale.language
        return language
    }

    fun getTimezone(pContext: Context = CommonInitImpl.context): String? {
        val id: String = TimeZone.getDefault().getID()
        return id
    }
}
