/*
 * Builds one failure report for a batch of devices and sends it as hide-point type 2 through the
 * global repository, awaiting the reply. Each device adds its id, product id, MAC, status records,
 * config data and error records, looked up by device id with an empty list when absent. Any
 * exception is printed and swallowed, so the caller never sees a failure.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.repository.Repository
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

internal suspend fun reportConfigFailStatusHidePoint(
	fragment: BleConfigNet2Fragment,
	failList: MutableList<BleScanPkgParser>,
	deviceRecords: MutableMap<String, MutableList<String>>,
	configDataRecords: MutableMap<String, String>,
	appRecords: MutableMap<String, MutableList<String>>,
) {
	try {
		val map = mutableMapOf<String, Any>()
		val deviceInfos = mutableListOf<Any>()
		failList.forEach {
			val deviceInfo = mutableMapOf<String, Any>()
			deviceInfo["deviceId"] = it.deviceId
			deviceInfo["pid"] = it.productId
			// dot
			val deviceRecord = deviceRecords[it.deviceId] ?: mutableListOf()
			deviceInfo["status"] = deviceRecord


			deviceInfo["mac"] = it.deviceMacByAndroid
			// Missing config data falls back to an empty list rather than a string, so the
			// configData field's type can differ between devices.
			val configData = configDataRecords[it.deviceId] ?: mutableListOf<Any>()
			deviceInfo["configData"] = configData
			// error
			val errorRecord = appRecords[it.deviceId] ?: mutableListOf()
			deviceInfo["errorInfo"] = errorRecord
			deviceInfos.add(deviceInfo)
		}
		map["deviceInfos"] = deviceInfos
		map["configNetTime"] = fragment.openFragmentTime * 1000
		val deferred = Repository.globalRepository.toHidePoint(2, map)
		val result = deferred.await()
	} catch (e: Exception) {
		e.printStackTrace()
	}
}
