package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.lan.ble.parser.BleScanPkgParser

/**
 * Moves [item] from the waiting list to the success list.
 */
internal class ItemSuccessUpdater(
    private val fragment: BleConfigNet3Fragment,
    private val item: BleScanPkgParser
) {
    fun update() {
        // The waiting view is removed before the success view is added.
        fragment.removeAwaitDeviceView(item)
        fragment.addSuccessDeviceView(item)
    }
}
