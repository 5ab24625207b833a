/*
 * Callback that hides the loading dialog and looks up the device by id.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.utils.mpaas
import com.sydanor.net.device.DeviceManage

internal class OpenMpaasAndFinishAction(
    private val fragment: BleConfigNet2Fragment,
    private val deviceId: String
) : () -> Unit {

    override fun invoke() {
        fragment.hideLoadingDialog()

        val device = DeviceManage.findDeviceById(deviceId)
        // An unknown id leaves the activity open, while a known one opens its mpaas, if set, and
        // then finishes the activity.
        if (device != null) {
            device.mpaas?.open()

            fragment.activity?.finish()
        }
    }

}
