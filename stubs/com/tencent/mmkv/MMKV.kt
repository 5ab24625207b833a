// Stand-in for MMKV (com.tencent.mmkv.MMKV), whose served AAR needs a native library that does not load on the
// JVM: the members this app calls, each store kept in the app's own SharedPreferences file ("mmkv.<id>"), every
// write applied at once, so the values persist across runs as MMKV's do.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import java.io.File

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun getString(key: String?, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun putString(key: String?, value: String?): MMKV = edit { putString(key, value) }

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String?, value: Boolean): MMKV = edit { putBoolean(key, value) }

    fun getInt(key: String?, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun putInt(key: String?, value: Int): MMKV = edit { putInt(key, value) }

    fun containsKey(key: String?): Boolean = prefs.contains(key)

    fun allKeys(): Array<String> = prefs.all.keys.toTypedArray()

    fun remove(key: String?): MMKV = edit { remove(key) }

    fun removeValueForKey(key: String?) {
        remove(key)
    }

    fun clearAll() {
        edit { clear() }
    }

    /** The values live in SharedPreferences, which keeps no separate cache to drop. */
    fun clearMemoryCache() {}

    /** Every write was already applied; this waits until they are on disk. */
    fun commit(): Boolean = prefs.edit().commit()

    private inline fun edit(change: SharedPreferences.Editor.() -> Unit): MMKV {
        prefs.edit().apply(change).apply()
        return this
    }

    companion object {
        private const val DEFAULT_ID = "mmkv.default"

        @Volatile
        private var context: Context? = null

        @Volatile
        private var rootDir: String? = null

        private val stores = HashMap<String, MMKV>()

        /** Must run before any store is opened; gives the root folder. */
        @JvmStatic
        fun initialize(context: Context?): String {
            val app = requireNotNull(context) { "MMKV.initialize needs a Context" }.applicationContext ?: context
            val dir = File(app.filesDir, "mmkv").apply { mkdirs() }.absolutePath
            this.context = app
            rootDir = dir
            return dir
        }

        @JvmStatic
        fun getRootDir(): String? = rootDir

        @JvmStatic
        fun defaultMMKV(): MMKV = open(DEFAULT_ID)

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = open("mmkv.$mmapID")

        private fun open(name: String): MMKV {
            val app = checkNotNull(context) { "MMKV.initialize() was not called" }
            return synchronized(stores) {
                stores.getOrPut(name) { MMKV(app.getSharedPreferences(name, Context.MODE_PRIVATE)) }
            }
        }
    }
}
