/*
 * Derives numeric device keys from the user ID and random keys for mixed Wi-Fi/BLE devices.
 * create24GDeviceId reuses createDeviceKey(), so the two change together.
 */
package com.sydanor.net.utils

import com.sydanor.common.utils.MD5Util
import com.sydanor.net.api.NetApi
import java.util.UUID

object KeyUtils {
    /**
     * 生成用户设备Key
     */
    fun createDeviceKey() = NetApi.userId.let {
        // A null or blank user ID falls back to "0", so all such users get the same key.
        if (it.isNullOrBlank()) {
            "0"
        } else {
            it
        }
    }.let {
        createDeviceKey(it)
    }

    /**
     * 生成 2.4G 设备 ID
     */
    fun create24GDeviceId(): String = createDeviceKey().let { it.substring(it.length - 4) }


    /**
     * 生成用户设备Key
     * @param userId 用户ID
     */
    fun createDeviceKey(userId: String): String = MD5Util.encodeMD5(userId).substring(0, 10).let {
        // Each of the first 10 hex characters of the MD5 becomes its char code mod 10, which gives
        // a 10-digit string. For example, '0' (48) becomes 8 and 'a' (97) becomes 7.
        toIntStr(it)
    }

    /**
     * 生成 WIFI/BLE 混合模式设备key
     * @param wifiDeviceKey 长度不少于10时取其后10位，否则取随机UUID后10位
     */
    fun createWifiBleDeviceKey(wifiDeviceKey: String? = null): String =
        if (wifiDeviceKey != null && wifiDeviceKey.length >= 10) {
            wifiDeviceKey.substring(wifiDeviceKey.length - 10)
        } else {
            UUID.randomUUID().toString().let { it.substring(it.length - 10) }
        }


    private fun toIntStr(str: String) = str.map { char -> char.code % 10 }.joinToString("")
}
