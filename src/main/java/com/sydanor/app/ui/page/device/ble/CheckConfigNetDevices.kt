/*
 * Runs an endless polling loop on the IO dispatcher over the fragment's configNetWaitWifiDevices,
 * fetching each device's info through the fragment's repository. A failed request is logged
 * through recordAppRequestInfo, using the error code or message, and replaced by an empty
 * DeviceInfoPo. A device leaves the waiting list when its bind timestamp differs from its
 * compareTimes entry, or when it has no entry. When the list becomes empty, the main thread shows
 * a toast, reports success and finishes the activity.
 */
package com.sydanor.app.ui.page.device.ble

import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rxhttp.IAwait
import rxhttp.wrapper.exception.ParseException

// Polls the device info until every device waiting for wifi config has been bound anew.
suspend fun checkConfigNetDevices(fragment: BleConfigNetFragment, parse: BleScanPkgParser){
    withContext(Dispatchers.IO) {
        while (true) {
            // Iterating over a copy lets the loop remove finished devices from the live list
            // without disturbing the iteration.
            for (parser in ArrayList<BleScanPkgParser>(fragment.configNetWaitWifiDevices)) {
                val request = fragment.repository.getDviceInfo(parser.deviceId)
                val await = object : IAwait<DeviceInfoPo> {
                    override suspend fun await(): DeviceInfoPo {
                        try {
                            return request.await()
                        } catch (e: Throwable) {
                            if (e is ParseException) {
                                fragment.recordAppRequestInfo(
                                    parser.deviceId,
                                    e.errorCode ?: e.javaClass.name
                                )
                            } else {
                                fragment.recordAppRequestInfo(
                                    parser.deviceId,
                                    e.message ?: e.javaClass.name
                                )
                            }
                        }
                        return DeviceInfoPo() // Fallback when the request fails
                    }
                }
                val po: DeviceInfoPo = await.await()

                // Only a response whose deviceId matches the parser's is judged; any other
                // response leaves the device waiting.
                if (po.deviceId == parser.deviceId) {
                    if (fragment.compareTimes.get(po.deviceId) != null) {
                        val bindTimestamp = po.bindTimestamp
                        val timestamp = fragment.compareTimes.get(po.deviceId)?.toInt()
                        // An unchanged timestamp (stored 500, returned 500) means the device is
                        // not yet bound again, so "-1" is logged and it stays in the list.
                        if (bindTimestamp == timestamp) {
                            fragment.recordAppRequestInfo(parser.deviceId, "-1")
                        } else {
                            fragment.configNetWaitWifiDevices.remove(parser)
                            fragment.recordAppRequestInfo(parser.deviceId, "1")
                        }
                    } else {
                        fragment.configNetWaitWifiDevices.remove(parser)
                        fragment.recordAppRequestInfo(parser.deviceId, "1")
                    }
                }
                // The check runs after each device, and success receives the latest response.
                if (fragment.configNetWaitWifiDevices.size == 0) {
                    withContext(Dispatchers.Main) {
                        ToastUtils.show(fragment.getString(R.string.app_text507))
                        fragment.success(po)
                        fragment.activity?.finish()
                    }
                }
                // Waits 500 ms between devices and 2000 ms between full rounds.
                delay(500)
            }
            delay(2000)
        }
    }
}
