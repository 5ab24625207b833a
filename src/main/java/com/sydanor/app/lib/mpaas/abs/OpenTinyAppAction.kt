package com.sydanor.app.lib.mpaas.abs

import com.sydanor.app.lib.utils.mpaas
import com.sydanor.net.device.DeviceManage

/**
 * Opens the tiny app of the device with the given id, if it has one.
 */
fun OpenTinyAppAction(dId: String, mpaasUrl: String, queryParams: String): () -> Unit {
    return {
        // Nothing opens when no device has this id or it has no mpaas.
        DeviceManage.findDeviceById(dId)?.run {
            mpaas?.open(mpaasUrl, queryParams)
        }

    }
}
