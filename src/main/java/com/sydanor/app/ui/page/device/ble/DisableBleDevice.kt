/*
 * Disables BLE on the managed SingleBleDevice with the parser's device id and resets its connect
 * time tag; missing or other devices are skipped.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

internal class DisableBleDevice(
	private val parser: BleScanPkgParser,
) : Function0<Unit> {
	override fun invoke() {
		(DeviceManage.findDeviceById(parser.deviceId) as? SingleBleDevice)?.apply {
			connectTimeTag = 0L
			bleIsEnable = false
		}
	}
}
