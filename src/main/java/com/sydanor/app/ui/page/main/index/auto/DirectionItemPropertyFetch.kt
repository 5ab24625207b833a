/*
 * No-argument callback that fetches one device's property under the fragment's lifecycle, passing
 * the direction merge handler, the loading dialog show and hide callbacks, and the toast error
 * handler.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.GetDevicePropertyUtils
import com.sydanor.net.device.abs.Device

class DirectionItemPropertyFetch(private val fragment: AutoInfoFragment,private val dev: Device):Function0<Unit> {
    override fun invoke() {
        GetDevicePropertyUtils.getDeviceProperty(
            fragment.lifecycle,
            dev,
            DirectionItemPropertyCallback(fragment),
            DirectionItemShowLoading(fragment),
            DirectionItemHideLoading(fragment),
            DirectionItemError
        );
    }
}
