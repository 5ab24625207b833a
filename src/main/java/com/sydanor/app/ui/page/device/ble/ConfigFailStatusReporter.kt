/*
 * Builds one report covering every failed device from the record maps, each keyed by device id,
 * and uploads it through the global repository. Each device adds its id, product id and MAC, plus
 * the status, config data and error records stored under its id. Any of these records that is
 * missing is replaced by an empty list, so every failed device still appears in the report.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.repository.Repository
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

/**
 * Reports the collected records of the failed devices in [failList].
 */
internal class ConfigFailStatusReporter(
    private val failList: List<BleScanPkgParser>,
    private val fragment: BleConfigNet3Fragment,
    private val deviceRecords: Map<String, List<String>>,
    private val configDataRecords: Map<String, String>,
    private val appRecords: Map<String, List<String>>,
) {

    /**
     * Suspends until the upload finishes. Any exception thrown while building or sending the
     * report is printed and swallowed, so callers never see a failure.
     */
    suspend fun report() {
        try {
            val fullLocalInfo = mutableMapOf<String, Any>()

            val deviceInfos = mutableListOf<Any>()
            for (failParse in failList) {
                val deviceInfo = mutableMapOf<String, Any>()
                deviceInfo["deviceId"] = failParse.deviceId
                deviceInfo["pid"] = failParse.productId
                deviceInfo["status"] = deviceRecords[failParse.deviceId] ?: mutableListOf<String>()
                deviceInfo["mac"] = failParse.deviceMacByAndroid
                deviceInfo["configData"] = configDataRecords[failParse.deviceId] ?: mutableListOf<String>()
                deviceInfo["errorInfo"] = appRecords[failParse.deviceId] ?: mutableListOf<String>()
                deviceInfos.add(deviceInfo)
            }
            fullLocalInfo["deviceInfos"] = deviceInfos
            // The fragment's open time is multiplied by 1000 before sending, so a value of 12 is
            // sent as 12000.
            fullLocalInfo["configNetTime"] = fragment.openFragmentTime * 1000
            val result = Repository.globalRepository.toHidePoint(2, fullLocalInfo)
            result.await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
