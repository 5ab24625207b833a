package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.pojo.BleCmd12Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult

/**
 * Drops the waiting device matching [device] by MAC and shows the failure tip for [result].
 */
internal class RemoveWaitDeviceAndShowError(
    private val fragment: BleConfigNet3Fragment,
    private val device: Device,
    private val result: BleCmdResult
) : () -> Unit {
    override fun invoke() {
        // Only the first waiting entry whose Android MAC equals the device's MAC is removed; if no
        // entry matches, no error tip is shown.
        val parse = fragment.configNetWaitDevices.find { it.deviceMacByAndroid == device.macAddress }
        if (parse != null) {
            fragment.configNetWaitDevices.remove(parse)
            // The result is cast to BleCmd12Result to read its status, so any other result type
            // throws at this point.
            fragment.updateItemWithErrorShow(
                parse, fragment.getFailTip((result as BleCmd12Result).status),
            )
        }
    }
}
