/*
 * Keeps recent log entries in a 200-entry LRU cache and returns them as a map, or as an empty map
 * if taking the snapshot fails.
 */
package com.sydanor.app.lib.utils

import android.util.LruCache
import com.sydanor.common.utils.tryCatch
import java.util.LinkedHashMap

object CrashUtils {

    private val lruCache = object : LruCache<String, String>(200) {
        // A size of 1 per entry makes the limit of 200 count entries, not characters.
        override fun sizeOf(key: String, value: String) = 1

        override fun create(key: String) = null

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: String, newValue: String?) {

        }
    }

    fun put(key: String, value: String) {
        tryCatch { lruCache.put(key, value) }
    }

    fun getLogReport(): Map<String, String> {
        return try {
            lruCache.snapshot()
        } catch (e: Exception) {
            e.printStackTrace()
            LinkedHashMap()
        }
    }
}
