/*
 * A single shared function object that calls refreshByApp on whichever device it is given.
 */
package com.sydanor.app.ui.page.main.index

import com.sydanor.app.lib.utils.refreshByApp
import com.sydanor.net.device.abs.Device

internal object RefreshDeviceLambda : (Device) -> Unit {


    override fun invoke(it: Device) {
        it.refreshByApp()
    }


}
