/*
 * Handles a failed BLE network-configuration status for one device as a no-argument callback. It
 * finds the device's entry in the fragment's waiting list by MAC string, reports the failure with
 * the fragment's collected records, removes the entry and shows the fail tip for the returned
 * status; without a match it does nothing.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.common.utils.Lg
import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.pojo.BleCmd12Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult

private class BleStatusFailUpdate(
	private val fragment: BleConfigNet2Fragment,
	private val device: Device,
	private val cmd: Int,
	private val result: BleCmdResult
) : Function0<Unit> {
	override fun invoke() {
		val parser =
			fragment.configNetWaitWifiDevices.find { it.deviceMacByAndroid.toString() == device.macAddress.toString() }
		if (parser != null) {
			// 通知服务器
			if (fragment.configNetWaitWifiDevices.isNotEmpty()) {
				fragment.reportConfigFailStatus(
					mutableListOf(parser),
					fragment.deviceStatusFaqRecords,
					fragment.appStatusFaqRecords,
					fragment.configDataRecords,
					fragment.deviceStatusFaqRecordsForErr2,
					fragment.deviceStatusFaqRecordsHttpForErr2
				)
			}
			fragment.configNetWaitWifiDevices.remove(parser)
			val e = parser.toString()
			// The cast throws ClassCastException for any other BleCmdResult type, so this callback
			// expects only a BleCmd12Result.
			val result1 = result as BleCmd12Result;
			Lg.d("蓝牙数据配网状态回传record activity?.runOnUiThread 此刻有执行:$cmd-->“result.status”-->$e:${result1.status}")
			fragment.updateItemWithErrorShow(parser, fragment.getFailTip(result1.status))
		}
	}
}
