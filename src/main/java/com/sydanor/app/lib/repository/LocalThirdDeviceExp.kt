/*
 * Stores third-party BLE device records as JSON strings in thirdDeviceLocalMMKV, keyed by
 * deviceId. Listing and the MAC check both read every stored key through getBleThirdDevice. When
 * the store is null, writes are skipped and reads give an empty list, null or false.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.cache.BleThirdDeviceCache
import com.sydanor.common.utils.toJson
import com.sydanor.common.utils.tryCatch

fun Repository.setBleThirdDevice(device: BleThirdDeviceCache) {
    // A device with a null deviceId is not saved, and saving an existing id overwrites its record.
    device.deviceId?.let { deviceId ->
        Repository.thirdDeviceLocalMMKV?.putString(deviceId, device.toJson())
    }
}


fun Repository.getAllBleThirdDevice(): MutableList<BleThirdDeviceCache>? {
    val list = mutableListOf<BleThirdDeviceCache>()
    Repository.thirdDeviceLocalMMKV?.allKeys()?.forEach { _deviceId ->
        getBleThirdDevice(_deviceId)?.let {
            list.add(it)
        }
    }
    return list
}

fun Repository.getBleThirdDevice(deviceId: String?): BleThirdDeviceCache? {
    var device: BleThirdDeviceCache? = null
    // tryCatch handles parse errors, leaving device null, so the list and MAC scans skip corrupt
    // records.
    tryCatch {
        Repository.thirdDeviceLocalMMKV?.getString(deviceId, null)?.let { deviceJson ->
            device = JSONObject.parseObject(deviceJson)
                .toJavaObject(BleThirdDeviceCache::class.java)
        }
    }
    return device
}

fun Repository.rmBleThirdDevice(deviceId: String) {
    Repository.thirdDeviceLocalMMKV?.remove(deviceId)
}

fun Repository.getBleThirdDeviceOwnerForUserid(MAC: String): Boolean {
    var isOwner = false
    // The result is true if any stored record's mac equals MAC exactly, with matching case.
    Repository.thirdDeviceLocalMMKV?.allKeys()?.forEach { _deviceId ->
        getBleThirdDevice(_deviceId)?.let { any ->
            if (any.mac == MAC) isOwner = true
        }
    }
    return isOwner
}
