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
    val json = Repository.wifiMMKV?.getString(ssid.trim(*charArrayOf()), null) ?: return null
    return JSON.parseObject(json).toJavaObject(WifiInfo::class.java)
}
