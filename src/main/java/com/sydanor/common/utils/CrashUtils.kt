/*
 * Keeps the ten most recently written key–value strings in memory for a log report.
 */
package com.sydanor.common.utils

import android.util.LruCache

object CrashUtils {

    private val lruCache = object : LruCache<String, String>(10) {
        // Every entry weighs 1, so the capacity of 10 counts entries. Putting an 11th key evicts
        // the least recently used one.
        override fun sizeOf(key: String, value: String): Int {
            return 1
        }

        // With create returning null, get on a missing key returns null instead of building a
        // value.
        override fun create(key: String): String? {
            return null
        }

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: String, newValue: String?) {

        }
    }

    fun getLogReport(): Map<String, String> {
        return try {
            // snapshot returns a copy ordered from least to most recently used.
            lruCache.snapshot()
        } catch (e: Exception) {
            e.printStackTrace()
            mutableMapOf()
        }
    }

    fun put(key: String, value: String) {
        lruCache.put(key, value)
    }
}
