/*
 * When invoked, opens the device details page for whatever mpaas.currentDevice holds at that
 * moment, which may be null.
 */
package com.sydanor.app.lib.mpaas

import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.device.DeviceDetailsFragment

internal class EditWifiBleAction(private val mpaas: WifiBleMpaas): () -> Unit{

    override fun invoke() {
        SkipUtils.skip(DeviceDetailsFragment(mpaas.currentDevice))
    }
}
