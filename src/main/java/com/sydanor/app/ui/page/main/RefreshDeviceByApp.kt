/*
 * Calls refreshByApp on the given device, as a (Device) -> Unit.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.app.lib.utils.refreshByApp
import com.sydanor.net.device.abs.Device

object RefreshDeviceByApp:(Device)->Unit{
    override fun invoke(it: Device) {
        it.refreshByApp()
    }
}
