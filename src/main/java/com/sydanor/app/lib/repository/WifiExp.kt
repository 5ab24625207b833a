/*
 * Stores Wi-Fi details in wifiMMKV as JSON, one entry per SSID key, and exposes them as a list.
 * The list goes through an extension property, which the member-style and static-style getters and
 * setters all delegate to.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSON
import com.sydanor.app.ui.WifiInfo
import com.sydanor.common.utils.toJson

fun Repository.setWifiInfo(
    ssid: String,
    wifiInfo: WifiInfo
) {
    Repository.wifiMMKV?.putString(ssid.trim(*charArrayOf()), wifiInfo.toJson())
}

fun Repository.rmWifiInfo(ssid: String) {
    Repository.wifiMMKV?.remove(ssid.trim(*charArrayOf()))
}

fun Repository.getWifiInfo(ssid: String): WifiInfo? {
    // A missing store or key returns null before any parsing.
    val json = Repository.wifiMMKV?.getString(ssid.trim(*charArrayOf()), null) ?: return null
    return JSON.parseObject(json).toJavaObject(WifiInfo::class.java)
}

/**
 * The saved Wi-Fi credentials, one entry per SSID in wifiMMKV; setting the list rewrites them all.
 */
var Repository.wifiList: List<WifiInfo>?
    @JvmName("wifiListOf") get() = Repository.wifiMMKV?.allKeys()?.mapNotNull { getWifiInfo(it) }
    @JvmName("wifiListTo") set(value) {
        // Clearing first drops SSIDs that are not in the new list; a null list leaves the store
        // empty.
        Repository.wifiMMKV?.clearAll()
        value?.forEach { setWifiInfo(it.ssid, it) }
    }

fun Repository.getWifiList(): List<WifiInfo>? = wifiList

fun Repository.setWifiList(list: List<WifiInfo>?) {
    wifiList = list
}

@JvmName("getWifiListOf")
fun getWifiList(repository: Repository): List<WifiInfo>? = repository.wifiList

@JvmName("setWifiListOf")
fun setWifiList(repository: Repository, list: List<WifiInfo>?) {
    repository.wifiList = list
}
