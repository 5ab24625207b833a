package com.sydanor.app.lib.mpaas.abs

import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.net.device.abs.Device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns to the main page when the params name this device.
 */
suspend fun Device?.match(params: Map<String, String?>) {
    withContext(Dispatchers.Main) {
        // A null device also matches when params have no "device_id".
        if (this@match?.deviceId == params["device_id"]
        ) {
            ActivityUtils.finishToActivity(MainActivity::class.java, true)
        }
    }
}
