/*
 * Hides the fragment's loading dialog; if deviceId matches a known device, it calls open on that
 * device's mpaas when present and finishes the activity, otherwise the screen stays.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.utils.mpaas
import com.sydanor.net.device.DeviceManage

internal class UpdataConVisibleDeviceLambda(
    private val fragment: BleConfigNet3Fragment,
    private val deviceId: String
) : Function0<Unit> {

    override fun invoke() {
        fragment.hideLoadingDialog()

        val device = DeviceManage.findDeviceById(deviceId)
        device?.let { d ->
            d.mpaas?.open()
            fragment.activity?.finish()
        }
    }
}
