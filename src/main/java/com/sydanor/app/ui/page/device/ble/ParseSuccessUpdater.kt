package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.lan.ble.parser.BleScanPkgParser

/**
 * Moves [parse] from the waiting list to the success list.
 */
internal class ParseSuccessUpdater(
    private val fragment: BleConfigNet3Fragment,
    private val parse: BleScanPkgParser
) {
    fun update() {
        // The waiting view is removed before the success view is added.
        fragment.removeAwaitDeviceView(parse)
        fragment.addSuccessDeviceView(parse)
    }
}
