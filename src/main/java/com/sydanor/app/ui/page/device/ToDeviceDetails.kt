/*
 * Sends the new device name to the server and waits for the result, then shows a success toast and
 * applies the name locally.
 */
package com.sydanor.app.ui.page.device

import app.sydanor.app.R
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ToDeviceDetails(
    private val fragment: DeviceDetailsFragment,
    private val name: String,
) {
    suspend fun run() {
        fragment.repository.toDeviceDetails(fragment.device!!.deviceId!!, name).await()
        ToastUtils.show(fragment.getString(R.string.app_text153))
        // This launch is not awaited, so run returns once the UI update is queued on the main
        // dispatcher.
        fragment.viewScope.launch(Dispatchers.Main) {
            SetDeviceName(fragment, name).run()
        }
    }
}
