/*
 * Issues serial numbers as millisecond timestamps and keeps in a 200-entry LRU cache whether each
 * is still valid, so responses can be checked after letInvalid expires a number.
 */
package com.sydanor.net.lan.tcp

import android.util.LruCache

/**
 * sn的创建保存控制
 * 业务接收到 sn编号的response时，调用 isEffect 判断时效
 */
object SnManage {

    /**
     * k: sn
     * v： sn是否有效 true:有效 false：已失效
     */
    private val lruCache: LruCache<String?, Boolean?> by lazy {
        object : LruCache<String?, Boolean?>(200) {
            override fun create(key: String?): Boolean? {
                return null
            }


            override fun sizeOf(key: String?, value: Boolean?): Int {
                return 1
            }

            override fun entryRemoved(
                evicted: Boolean,
                key: String?,
                oldValue: Boolean?,
                newValue: Boolean?
            ) {

            }

        }
    }

    var maxSn: String = ""

    fun createSn(): String {
        val s = System.currentTimeMillis().toString()
        lruCache.put(s, true)
        return s
    }

    /**
     * 将sn置为无效，并记录最大的sn
     */
    fun letInvalid(sn: String?) {
        if (sn == null) return
        lruCache.put(sn, false)
        // Compares as strings, which matches numeric order only for equal digit counts, e.g. "999"
        // sorts above "1000".
        if ((maxSn).compareTo(sn) < 0) {
            maxSn = sn
        }
    }

    /**
     * 判断sn是否有效
     */
    fun isEffect(sn: String): Boolean {
        val b = lruCache[sn]
        // A number missing from the cache, never issued or already evicted, counts as valid.
        return b ?: true
    }
}
