/*
 * Sends the server subscribe message for the given device, as a (Device) -> Unit.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.net.device.abs.Device
import com.sydanor.net.utils.sendSubscribeServer

object SubscribeDeviceServer:(Device)->Unit{
    override fun invoke(it: Device) {
        it.sendSubscribeServer()
    }
}
