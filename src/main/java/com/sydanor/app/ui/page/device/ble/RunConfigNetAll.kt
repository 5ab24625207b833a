/*
 * Drives network configuration for the fragment's queued devices. Each waiting device goes to
 * toConfigNet, and a nonzero result moves it to the success list. It also runs an
 * ItemSuccessUpdater on the main thread for BLE-typed devices and stores the device's MAC address.
 * While Wi-Fi devices are waiting, a single background poll fetches device info and removes
 * devices whose bind timestamp differs from the stored one, marking them as failed in the UI. The
 * file-level flag that limits this to one poll is shared by every call.
 */
package com.sydanor.app.ui.page.device.ble

import androidx.lifecycle.rxLifeScope
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.app.lib.repository.addDeviceMacAddress
import com.sydanor.net.device.abs.DeviceNetType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rxhttp.onErrorReturn

// True while a Wi-Fi status poll is active; only one poll runs at a time.
@Volatile
private var wifiPollRunning = false

internal suspend fun BleConfigNet3Fragment.runConfigNetAll() {

    // Passes repeat until the wait list is empty, and a device is retried for as long as
    // toConfigNet returns 0.
    while (configNetWaitDevices.size != 0) {

        // Iterating over a copy lets devices be removed from configNetWaitDevices inside the loop
        // without a ConcurrentModificationException.
        for (bleDevice in ArrayList(configNetWaitDevices)) {

            val deviceId = toConfigNet(bleDevice)

            if (0 != deviceId) {

                //添加配网成功的设备
                configNetWaitDevices.remove(bleDevice)
                configNetSuccessDevices.add(bleDevice) //记录配网成功的设备

                if (bleDevice.deviceNetType === DeviceNetType.BLE) {

                    withContext(Dispatchers.Main) {
                        //已配置完成的 单设备
                        ItemSuccessUpdater(this@runConfigNetAll, bleDevice).update()
                    }

                }

                repository.addDeviceMacAddress(
                    bleDevice.deviceId, bleDevice.deviceMacByAndroid
                )
            }

            // This check runs after every device, and the flag stops a second poll from starting
            // while one is already active.
            if (configNetWaitWifiDevices.size > 0 && !wifiPollRunning) {
                withContext(Dispatchers.Main) {
                    // Launched without waiting, so the outer loop keeps going; only one poll
                    // runs at a time while Wi-Fi devices are waiting.
                    wifiPollRunning = true
                    // The coroutine runs in rxLifeScope, so the poll is tied to the fragment's
                    // lifecycle rather than to this suspend function.
                    rxLifeScope.launch {
                        //查找等待配网设备的 状态

                        try {
                        withContext(Dispatchers.IO) {

                            // The poll lasts while currentTickCount is above zero, and this loop
                            // never decrements it.
                            while (currentTickCount > 0) {

                                for (device in ArrayList(configNetWaitWifiDevices)) {
                                    val newAwait = repository.getDviceInfo(device.deviceId)
                                    // A failed request returns a default DeviceInfoPo instead of
                                    // throwing, so polling continues, and the deviceId check below
                                    // skips it when the ids differ.
                                    val dviceInfoBean: DeviceInfoPo =
                                        newAwait.onErrorReturn {
                                            DeviceInfoPo()
                                        }
                                            .await()
                                    //请求失败时 dviceInfoBean的bind是 0
                                    if (dviceInfoBean.deviceId == device.deviceId) {
                                        val aLong = compareTimes[dviceInfoBean.deviceId]
                                        // An unchanged timestamp counts as not yet bound. For
                                        // example, stored 1000 and fetched 1000 logs "-1", while
                                        // fetched 2000 or no stored entry shows the error and
                                        // drops the device.
                                        if (aLong != null && dviceInfoBean.bindTimestamp == aLong) {
                                            //记录一下失败情况，分析时用。
                                            //没被绑定
                                            recordAppRequestInfo(
                                                device.deviceId, "-1"
                                            )
                                        } else {
                                            //已绑定 删除
                                            if (configNetWaitWifiDevices.contains(device)) {
                                                withContext(Dispatchers.Main) {
                                                    //清除掉超时的，显示给用户
                                                    updateItemWithErrorShow(device, getFailTip(null))
                                                }

                                                configNetWaitWifiDevices.remove(device)
                                            }

                                            //记录一下失败情况，分析时用。
                                            //被绑定了
                                            recordAppRequestInfo(
                                                device.deviceId, "1"
                                            )
                                        }

                                    }



                                    //查询一次暂停0.5
                                    delay(500L)
                                }

                                //每轮查询后等待2s
                                delay(2000L)
                            }

                        }
                        } finally {
                            // The flag is cleared in finally, so a new poll can start after this
                            // one ends, fails or is cancelled.
                            wifiPollRunning = false
                        }

                    }
                }
            }

        }

    }


}
