/*
 * Moves a device's view in the fragment from the waiting list to the success list.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.lan.ble.parser.BleScanPkgParser

private suspend fun refreshDeviceView(fragment: BleConfigNet2Fragment, parse: BleScanPkgParser) {
	fragment.removeAwaitDeviceView(parse)
	fragment.addSuccessDeviceView(parse)
}
