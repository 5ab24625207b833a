/*
 * Reports the device language code and its default time zone ID.
 */
package com.sydanor.common.utils

import android.content.Context
import com.sydanor.common.init.CommonInitImpl
import java.util.TimeZone

object LanguageUtils {

    @Suppress("DEPRECATION")
    fun getLanguage(pContext: Context = CommonInitImpl.context): String {

        // Returns the language code of the locale in the given context's configuration.
        return pContext.resources.configuration.locale.language
    }

    fun getTimezone(pContext: Context = CommonInitImpl.context): String {

        // Always reads the JVM default time zone.
        return TimeZone.getDefault().id
    }
}
