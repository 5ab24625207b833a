/*
 * Configures the waiting devices one at a time through the fragment, then handles the fragment's
 * third-party device list the same way. Each pass works on a copy of a wait list. A device that
 * succeeds moves from the wait list to the success list, and its views are updated on the main
 * thread. All of this state lives in the fragment; this class keeps only the Wi-Fi poll job.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.repository.addDeviceMacAddress
import com.sydanor.app.ui.page.device.ThirdDevicePo
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * 处理无线配网
 */
internal class StartConfigNetLoop(private val fragment: BleConfigNet2Fragment) {

    // The Wi-Fi status poll; only one runs at a time.
    private var wifiTask: Job? = null

    suspend fun run() {
        // The loop repeats until the list is empty, so a device whose toConfigNet keeps returning
        // 0 is tried again on every pass.
        while (fragment.configNetWaitDevices.size != 0) {
            // Iterating a copy lets the loop remove items from the fragment's list while it goes
            // through them.
            val temp: MutableList<BleScanPkgParser> = ArrayList(fragment.configNetWaitDevices)
            for (item in temp) {
                val res = fragment.toConfigNet(item)
                // Any non-zero result counts as success; 0 leaves the device waiting.
                if (res != 0) {
                    fragment.configNetWaitDevices.remove(item)
                    fragment.configNetSuccessDevices.add(item)
                    // A BLE success breaks out to take a fresh copy of the wait list, so only
                    // non-BLE successes reach the MAC save below.
                    if (item.deviceNetType==DeviceNetType.BLE) {
                        withContext(Dispatchers.Main){
                            fragment.removeAwaitDeviceView(item)
                            fragment.addSuccessDeviceView(item)
                        }
                        // 重新获取待配网列表
                        break
                    }
                    // Stores the device id with its MAC address, which happens only for devices
                    // that are not BLE.
                    fragment.repository.addDeviceMacAddress(
                        item.deviceId,
                        item.deviceMacByAndroid
                    )
                }
                // Runs after every attempt, successful or not, while Wi-Fi devices are still
                // waiting and no poll is running.
                if(fragment.configNetWaitWifiDevices.size>0 && wifiTask?.isActive != true){
                    withContext(Dispatchers.Main){
                        // The job is started on Main and kept, so no second poll starts while this
                        // one is active.
                        wifiTask = ConfigNetTask(fragment, item).start()
                    }
                }
            }
        }

        // Runs only after the first wait list has emptied.
        while (fragment.configNetWaitDevicesThird.size != 0) {
            val temp: MutableList<ThirdDevicePo> = ArrayList(fragment.configNetWaitDevicesThird)
            for (item in temp) {
                val res = fragment.toConfigNetThird(item)
                if (res == 0) {
                    continue
                }
                fragment.configNetWaitDevicesThird.remove(item)
                fragment.configNetSuccessDevicesThird.add(item)
                if(DeviceNetType.BLE==DeviceNetType.BLE) {
                    withContext(Dispatchers.Main){
                        fragment.removeAwaitDeviceViewThird(item)
                        fragment.addSuccessThirdDeviceView(item)
                    }
                }
            }
        }
    }
}
