/*
 * Stores the result of a type-1 BLE command in a shared IntRef, treating a null res as 1; other
 * command types are ignored.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.pojo.BleCmdResult

import kotlin.jvm.internal.Ref

internal class ToSendConfigNetDataListener(
    private val configNetStatus: Ref.IntRef
) : Function3<Int, BleCmdResult, Device, Unit> {

    override fun invoke(cmdType: Int, result: BleCmdResult, device: Device) {
        if (cmdType == 1) {
            configNetStatus.element = result.res ?: 1
        }
    }
}
