/*
 * Stores, reads and removes one control-device ID per user in the backLoginNoClearDataMMKV store.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.AppParams

fun Repository.openControlDeviceModel(deviceId: String) {
    // The key ends in AppParams.userId, so each user keeps a separate entry; if the store is null,
    // nothing is saved and the getter returns null.
    Repository.backLoginNoClearDataMMKV?.putString("control_device_model_" + AppParams.userId, deviceId)?.commit()
}

fun Repository.getControlDeviceId(): String? {
    return Repository.backLoginNoClearDataMMKV?.getString("control_device_model_" + AppParams.userId, null)
}

fun Repository.closeControlDeviceModel() {
    Repository.backLoginNoClearDataMMKV?.remove("control_device_model_" + AppParams.userId)
}
