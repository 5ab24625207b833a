/*
 * Waits 2000 ms on the IO dispatcher and then unregisters tcpServerCallback1 as a server-message
 * listener for the activity's AV device, so the callback stays registered for those two seconds.
 */
package com.sydanor.app.ui.page.av

import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApplyToSpeakSendCoroutine(
    private val activity: AudioVideoActivity,
    private val tcpServerCallback1: (Map<String, String>, Device) -> Unit
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            ApplyToSpeakDelayCoroutine().run()
        }
        // Runs only after the 2000 ms wait; throws if avDevice.deviceId is null.
        NetApi.rmServerSendMessageToClientListener(activity.avDevice.deviceId!!, tcpServerCallback1)
    }
}
