/*
 * Sets the new name on the device object and its label; ToDeviceDetails launches it on the main
 * dispatcher.
 */
package com.sydanor.app.ui.page.device

internal class SetDeviceName(
    private val fragment: DeviceDetailsFragment,
    private val name: String
) {
    fun run() {
        fragment.device!!.deviceName = name
        fragment.tvDeviceName.text = name
    }
}
