/*
 * Stores each local BLE device as a JSON entry in localBleDeviceMMKV keyed by its deviceId, so
 * adding a device whose id already exists overwrites it. Reads delete entries that fail to parse,
 * and getLocalDevices collects every entry that still parses.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.common.utils.toJson

fun Repository.addLocalDevice(localDevice: LocalDevicePo) {
    Repository.localBleDeviceMMKV?.putString(localDevice.deviceId, localDevice.toJson())
}

fun Repository.rmLocalDevice(deviceId: String) {
    Repository.localBleDeviceMMKV?.removeValueForKey(deviceId)
}

fun Repository.getLocalDevice(deviceId: String): LocalDevicePo? {
    return Repository.localBleDeviceMMKV?.getString(deviceId, null)?.let {
        try {
            return JSONObject.parseObject(it).toJavaObject(LocalDevicePo::class.java)
        } catch (e: Exception) {
            // A corrupt entry is deleted, so later scans skip it and return null for it.
            rmLocalDevice(deviceId)
            null
        }
    }
}

fun Repository.getLocalDevices(): List<LocalDevicePo> {
    val localDevices = mutableListOf<LocalDevicePo>()
    Repository.localBleDeviceMMKV?.allKeys()?.forEach { k ->
        getLocalDevice(k)?.let { po ->
            localDevices.add(po)
        }
    }
    return localDevices
}
