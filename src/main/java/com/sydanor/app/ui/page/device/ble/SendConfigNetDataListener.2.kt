/*
 * Copies the device's result code into a shared int when the callback reports error code 1.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import kotlin.jvm.internal.Ref

internal class SendConfigNetDataListener(private val configNetStatus: Ref.IntRef)
    : (Int, BleCmdResult, Device) -> Unit {

    override fun invoke(error_code: Int, result: BleCmdResult, device: Device) {
        if (error_code == 1) {
            // A null res falls back to 1. Any other error code leaves the shared value untouched.
            configNetStatus.element = result.res ?: 1
        }
    }
}
