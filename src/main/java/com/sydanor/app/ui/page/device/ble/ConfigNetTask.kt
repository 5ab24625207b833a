/*
 * Polls the server for each device still listed in the fragment's configNetWaitWifiDevices, on the
 * IO dispatcher, for as long as the fragment's currentTickCount stays positive. Each pass copies
 * the waiting list, requests each device's info in turn, and records an outcome through
 * recordDeviceStatusHttpInfoForErr2 and recordAppRequestInfo: the error code or message on a
 * failed request, "-1" when the bind timestamp still equals the value held in compareTimes, and
 * "1" otherwise. A device that gets "1" is moved from the waiting view to the success view on the
 * main thread and dropped from the waiting list. start returns the launched Job at once.
 */
package com.sydanor.app.ui.page.device.ble

import androidx.lifecycle.rxLifeScope

import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import rxhttp.IAwait
import rxhttp.wrapper.exception.ParseException

/**
 * 功能描述: 配网任务
 */
class ConfigNetTask(
    private val fragment: BleConfigNet2Fragment,
    private val parser: BleScanPkgParser
) {
    fun start(): Job {
        var job = fragment.rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                while (fragment.currentTickCount > 0) {
                    // Iterating a copy lets the success branch remove entries from the fragment's
                    // list in the middle of a pass without disturbing this loop.
                    val list = ArrayList<BleScanPkgParser>()
                    list.addAll(fragment.configNetWaitWifiDevices)
                    for (p2 in list) {
                        val awaitable = fragment.repository.getDviceInfo(p2.deviceId)
                        // The wrapper records any failure and turns it into an empty DeviceInfoPo,
                        // so one failed request does not end the whole polling coroutine.
                        val await = object : IAwait<DeviceInfoPo> {
                            override suspend fun await(): DeviceInfoPo {
                                try {
                                    return awaitable.await()
                                } catch (throwable: Throwable) {
                                    // A ParseException records its errorCode, which may be null.
                                    // The request info falls back to the exception's class name
                                    // when that code is null.
                                    if (throwable is ParseException) {
                                        val po = BleConfigNet2Fragment.DeviceStatusHttpInfoForErrPo(
                                            System.currentTimeMillis(),
                                            p2.deviceMacByAndroid,
                                            p2.deviceId,
                                            throwable.errorCode
                                        )
                                        fragment.recordDeviceStatusHttpInfoForErr2(
                                            p2.deviceMacByAndroid,
                                            po
                                        )
                                        fragment.recordAppRequestInfo(
                                            p2.deviceId,
                                            throwable.errorCode ?: throwable.javaClass.name
                                        )
                                    } else {
                                        // Any other failure is recorded with the code "-1" and its
                                        // message, or its class name if there is no message.
                                        val po = BleConfigNet2Fragment.DeviceStatusHttpInfoForErrPo(
                                            System.currentTimeMillis(),
                                            p2.deviceMacByAndroid,
                                            p2.deviceId,
                                            "-1"
                                        )
                                        fragment.recordDeviceStatusHttpInfoForErr2(
                                            p2.deviceMacByAndroid,
                                            po
                                        )
                                        fragment.recordAppRequestInfo(
                                            p2.deviceId,
                                            throwable.message ?: throwable.javaClass.name
                                        )
                                    }
                                }
                                // After a failure, this empty DeviceInfoPo is what reaches the
                                // deviceId check below.
                                return DeviceInfoPo()
                            }
                        }
                        val po = await.await()
                        // Only a response for the waiting device asked about is acted on.
                        if (po.deviceId == p2.deviceId) {
                            val bindTimestamp = po.bindTimestamp
                            val initBgTime = fragment.compareTimes[po.deviceId]
                            // For example, if compareTimes holds 1000 and the server returns 1000,
                            // the result is recorded as "-1" and the device stays waiting for the
                            // next pass. If the server returns 2000, or compareTimes has no entry
                            // for the device, the device counts as a success.
                            if (initBgTime != null && bindTimestamp == initBgTime) {
                                val po = BleConfigNet2Fragment.DeviceStatusHttpInfoForErrPo(
                                    System.currentTimeMillis(),
                                    p2.deviceMacByAndroid,
                                    p2.deviceId,
                                    "-1"
                                )
                                fragment.recordDeviceStatusHttpInfoForErr2(
                                    p2.deviceMacByAndroid,
                                    po
                                )
                                fragment.recordAppRequestInfo(p2.deviceId, "-1")
                            } else {
                                // The contains check means the views are swapped only while the
                                // device is still waiting. The "1" outcome is recorded either way.
                                if (fragment.configNetWaitWifiDevices.contains(p2)) {
                                    // View changes must run on the main thread, while this loop
                                    // runs on IO.
                                    withContext(Dispatchers.Main) {
                                        fragment.removeAwaitDeviceView(p2)
                                        fragment.addSuccessDeviceView(p2)
                                    }
                                    // Once removed, the device is left out of the next pass's
                                    // snapshot, so it is not polled again.
                                    fragment.configNetWaitWifiDevices.remove(p2)
                                }
                                val po = BleConfigNet2Fragment.DeviceStatusHttpInfoForErrPo(
                                    System.currentTimeMillis(),
                                    p2.deviceMacByAndroid,
                                    p2.deviceId,
                                    "1"
                                )
                                fragment.recordDeviceStatusHttpInfoForErr2(
                                    p2.deviceMacByAndroid,
                                    po
                                )
                                fragment.recordAppRequestInfo(p2.deviceId, "1")
                            }
                        }
                        // This spaces requests within one pass 500 ms apart.
                        delay(500)
                    }
                    // A pause of 2000 ms separates passes. The tick count is checked again only
                    // after this pause.
                    delay(2000)
                }
            }
        }
        return job
    }
}
