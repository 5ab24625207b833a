/*
 * Re-enables BLE on the managed SingleBleDevice with the parser's device id; a missing or non-BLE
 * device is left alone.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

internal class ResetBleEnable(
	private val parser: BleScanPkgParser,
) : Function0<Unit> {
	override fun invoke() {
		(DeviceManage.findDeviceById(parser.deviceId) as? SingleBleDevice)?.apply {
			bleIsEnable = true
		}
	}
}
