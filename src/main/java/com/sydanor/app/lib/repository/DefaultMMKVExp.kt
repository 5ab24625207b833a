/*
 * Keeps app settings and small caches in the default MMKV store. The flags default to true and the
 * list mode defaults to 1. Group properties and the quick-access list are saved as JSON. When
 * defaultMMKV() is null, reads return those defaults and writes are dropped.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.ui.page.main.TwoRefreshFragment.QuickModel
import com.sydanor.common.utils.toJson
import com.tencent.mmkv.MMKV

/**
 * 是否开启震动
 */
var Repository.isShock: Boolean
    get() = MMKV.defaultMMKV()?.getBoolean("isShock", true) ?: true
    set(isShock) {
        MMKV.defaultMMKV()?.putBoolean("isShock", isShock)
    }

/**
 * The value is stored under "isScan", not under the property's name.
 */
var Repository.isBgDiscovery: Boolean
    get() = MMKV.defaultMMKV()?.getBoolean("isScan", true) ?: true
    set(isScan) {
        MMKV.defaultMMKV()?.putBoolean("isScan", isScan)
    }

/**
 * 是否自动添加设备
 */
var Repository.isAutoAddDevice: Boolean
    get() = MMKV.defaultMMKV()?.getBoolean("isAutoAddDevice", true) ?: true
    set(isAuto) {
        MMKV.defaultMMKV()?.putBoolean("isAutoAddDevice", isAuto)
    }

/**
 * The extension getter and this function would both compile to a static isShock(Repository), so
 * the JVM name is changed to avoid the clash.
 */
@JvmName("isShockOf")
fun isShock(repository: Repository): Boolean = repository.isShock

@JvmName("isBgDiscoveryOf")
fun isBgDiscovery(repository: Repository): Boolean = repository.isBgDiscovery

fun Repository.getListShowMode(): Int {
    return MMKV.defaultMMKV()?.getInt("listShowMode", 1) ?: 1
}

fun Repository.setListShowMode(showMode: Int) {
    MMKV.defaultMMKV()?.putInt("listShowMode", showMode)
}

fun Repository.setGroupDeviceProperty(groupId: String, map: JSONObject) {
    // The group ID is used directly as the key, sharing the store's key space with the fixed keys
    // here.
    MMKV.defaultMMKV()?.putString(groupId, map.toJson())
}

fun Repository.getGroupDeviceProperty(groupId: String): JSONObject {
    // A missing entry yields an empty JSONObject rather than null.
    return MMKV.defaultMMKV()?.getString(groupId, null)?.let { JSONObject.parseObject(it) } ?: JSONObject()
}

/**
 * Any entry with the same deviceId is dropped and the new model is appended, so [A, B] plus an
 * updated A gives [B, A'].
 */
fun Repository.addQuickCache(model: QuickModel) {
    MMKV.defaultMMKV()?.getString("quick_cache", null)?.run {
        val parseArray = JSONObject.parseArray(this, QuickModel::class.java)
        parseArray.filter { it.deviceId != model.deviceId }.toMutableList().run {
            add(model)
            MMKV.defaultMMKV()?.putString("quick_cache", this.toJson())
        }
    } ?: kotlin.run {
        val list = mutableListOf<QuickModel>()
        list.add(model)
        MMKV.defaultMMKV()?.putString("quick_cache", list.toJson())
    }
}

fun Repository.rmQuickCache(deviceId: String) {
    MMKV.defaultMMKV()?.getString("quick_cache", null)?.let {
        val parseArray = JSONObject.parseArray(it, QuickModel::class.java)
        // If no cache exists, nothing is written.
        MMKV.defaultMMKV()?.putString("quick_cache", parseArray.filter { it.deviceId != deviceId }.toJson())
    }
}

/**
 * Duplicates by deviceId are skipped, keeping the first; [A1, B, A2] returns [A1, B], and a
 * missing cache returns an empty list.
 */
fun Repository.getQuickCache(): MutableList<QuickModel> {
    return MMKV.defaultMMKV()?.getString("quick_cache", null)?.let {
        val parseArray = JSONObject.parseArray(it, QuickModel::class.java)
        val set = HashSet<String?>()
        val list = mutableListOf<QuickModel>()
        parseArray.forEach {
            if (set.add(it.deviceId)) {
                list.add(it)
            }
        }
        val toMutableList = list.toMutableList()
        return@let toMutableList
    } ?: kotlin.run {
        return@run mutableListOf()
    }
}
