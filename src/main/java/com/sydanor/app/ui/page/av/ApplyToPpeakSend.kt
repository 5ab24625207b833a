/*
 * Waits one second without blocking the caller's thread, then unregisters the given
 * server-to-client message listener for the activity's device.
 */
package com.sydanor.app.ui.page.av

import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun ApplyToPpeakSend(
    activity: AudioActivity,
    tcpServerCallback1: (Map<String, String>, Device) -> Unit
) {
    withContext(Dispatchers.IO) {
        delay(1000)
    }
    // The !! throws if avDevice.deviceId is null at this point.
    NetApi.rmServerSendMessageToClientListener(activity.avDevice.deviceId!!, tcpServerCallback1)
}
