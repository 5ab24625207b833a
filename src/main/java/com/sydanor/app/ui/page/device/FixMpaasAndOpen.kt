/*
 * Saves the chosen country's mpaas URL for the device on the server and copies it onto the local
 * device object. It then returns to the main screen and, about 300 ms later, opens the device's
 * mini program.
 */
package com.sydanor.app.ui.page.device

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.lib.utils.skipToMain
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.BgHandler

internal class FixMpaasAndOpen(
    private val fragment: DeviceDetailsFragment,
    private val countryPo: DeviceModelV2Po.MpassItem?
) {
    internal suspend fun run() {
        fragment.repository.toFixDeviceMpaas(fragment.device!!.deviceId!!, fragment.device!!.deviceName, countryPo?.mpassUrl).await()
        fragment.device!!.mpassUrl = countryPo?.mpassUrl
        // The delay lets skipToMain run first, and the open is then routed to the UI thread of
        // whatever activity is on top.
        BgHandler.handler.postDelayed(this::openMiniProgram, 300)
        fragment.skipToMain()
    }
    private fun openMiniProgram() {
        // If no activity is on top, nothing opens.
        ActivityUtils.getTopActivity()?.runOnUiThread(this::openOnUiThread)
    }
    private fun openOnUiThread() {
        fragment.device!!.mpaas?.open()
    }
}
