/*
 * Saves and reads a device's MAC address by deviceId in localMacaddressMMKV, returning null when
 * none is stored.
 */
package com.sydanor.app.lib.repository

fun Repository.getDeviceMacAddress(deviceId: String): String? {
    return Repository.localMacaddressMMKV?.getString(deviceId, null)
}

fun Repository.addDeviceMacAddress(deviceId: String, macAddress: String) {
    Repository.localMacaddressMMKV?.putString(deviceId, macAddress)
}
