/*
 * Sorts IPv4 strings into private and public ranges. A string that TextUtils.ipCheck rejects
 * counts as neither.
 */
package com.sydanor.net.utils

import com.sydanor.common.utils.TextUtils

/**
 * IPv4 地址分类: 私有(局域网、回环、链路本地)与公网
 */
object IpUtils {

    private fun parts(ip: String): List<Int>? =
        if (TextUtils.ipCheck(ip)) ip.split(".").map { it.toInt() } else null

    /**
     * 10/8, 172.16/12, 192.168/16, 127/8, 169.254/16
     */
    fun isPrivateIp(ip: String): Boolean {
        // An invalid address gives false here.
        val p = parts(ip) ?: return false
        return p[0] == 10 ||
                (p[0] == 172 && p[1] in 16..31) ||
                (p[0] == 192 && p[1] == 168) ||
                p[0] == 127 ||
                (p[0] == 169 && p[1] == 254)
    }

    /**
     * An invalid address gives false here too, so both checks can be false for the same string.
     */
    fun isPublicIp(ip: String): Boolean = parts(ip) != null && !isPrivateIp(ip)
}
