/*
 * Reads and writes strings in the private "language_setting" preferences file. A null context
 * falls back to CommonInitImpl.context, so the key-only overloads need that initialised first.
 */
package com.sydanor.app.lib.utils.language

import android.content.Context
import com.sydanor.common.init.CommonInitImpl

/**
 * 语言、权限标记等字符串设置(SharedPreferences), 没有值时返回 ""
 */
object SpUtil {

    private const val NAME = "language_setting"

    private fun prefs(context: Context?) =
        (context ?: CommonInitImpl.context).getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(key: String): String = getString(null, key)

    fun getString(context: Context?, key: String): String = getString(context, key, "")

    fun getString(context: Context?, key: String, defValue: String): String =
        prefs(context).getString(key, defValue) ?: defValue

    fun saveString(key: String, value: String) = saveString(null, key, value)

    fun saveString(context: Context?, key: String, value: String) {
        // apply writes to disk asynchronously, but a read right after already sees the new value.
        prefs(context).edit().putString(key, value).apply()
    }
}
