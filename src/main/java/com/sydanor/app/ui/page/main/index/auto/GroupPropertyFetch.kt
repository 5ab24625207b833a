/*
 * No-argument callback that requests a device's group property under the fragment's lifecycle and
 * sends the result to the group merge handler, without loading or error callbacks.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.GetDevicePropertyUtils
import com.sydanor.net.device.abs.Device

class GroupPropertyFetch(private val fragment: AutoInfoFragment,private val dev: Device):Function0<Unit> {
    override fun invoke() {
        GetDevicePropertyUtils.getGroupPerperty(
            fragment.lifecycle,
            dev,
            GroupPropertyCallback(fragment)
        )
    }
}
