/*
 * Extension functions that read, write, remove and check offline BLE device records in
 * syncBleDeviceOfflineMMKV, stored as JSON under "device_" plus the device id.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.cache.BleDeviceOfflinePo
import com.sydanor.common.utils.toJson

/**
 * 已经离线了,缓存获取
 */
fun Repository.getSyncBleDeviceOffline(
    deviceId: String
): BleDeviceOfflinePo? {
    // Returns null when the store is unset or the key is absent; otherwise parses the JSON back
    // into a record.
    return Repository.syncBleDeviceOfflineMMKV?.getString("device_" + deviceId, null)
        ?.let { JSONObject.parseObject(it).toJavaObject(BleDeviceOfflinePo::class.java) }

}

fun Repository.addSyncBleDeviceOffline(offlineBleDevice: BleDeviceOfflinePo) {
    Repository.syncBleDeviceOfflineMMKV?.putString(
        "device_" + offlineBleDevice.deviceId,
        offlineBleDevice.toJson()
    )
}

fun Repository.rmSyncBleDeviceOffline(deviceId: String) {
    Repository.syncBleDeviceOfflineMMKV?.remove("device_" + deviceId)
}

fun Repository.existSyncBleDeviceOffline(deviceId: String): Boolean {
    return Repository.syncBleDeviceOfflineMMKV?.containsKey("device_" + deviceId) ?: false
}
