/*
 * Copies the result code of BLE command 1 into a shared IntRef that holds the network
 * configuration status.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import kotlin.jvm.internal.Ref

internal class SendConfigNetDataListener(
    private val configNetStatus: Ref.IntRef
) : (Int, BleCmdResult, Device) -> Unit {

    override fun invoke(cmd: Int, bleCmdResult: BleCmdResult, device: Device) {
        if (cmd == 1) {
            // A null res is stored as 1.
            configNetStatus.element = bleCmdResult.res ?: 1
        }
    }

}
