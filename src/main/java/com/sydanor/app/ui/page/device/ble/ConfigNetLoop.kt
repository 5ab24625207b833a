/*
 * Works through the fragment's waiting BLE devices one at a time until none are left. For each
 * parser it resets the fragment's live data on the main thread and calls toConfigNet. A nonzero
 * result moves the device from the wait list to the success list, records its id and MAC in the
 * repository and resets its connect time. Once the last waiting device is handled, it either
 * relaunches checkConfigNetDevices after a pause when Wi-Fi wait devices remain, or acts on the
 * final result code.
 */
package com.sydanor.app.ui.page.device.ble

import androidx.lifecycle.rxLifeScope

import com.sydanor.app.lib.repository.addDeviceMacAddress
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ConfigNetLoop(var fragment: BleConfigNetFragment) {


    suspend operator fun invoke() {
        // A parser whose result is 0 stays in the list, so this outer loop keeps retrying it until
        // it returns nonzero.
        while (fragment.configNetWaitDevices.size != 0) {
            // Iterates over a copy so removing a configured parser from configNetWaitDevices does
            // not disturb the loop.
            for (parser in fragment.configNetWaitDevices.toMutableList()) {
                withContext(Dispatchers.Main) { resetLiveData(fragment) }

                val result = fragment.toConfigNet(parser)
                if (result != 0) {
                    fragment.configNetWaitDevices.remove(parser)
                    fragment.configNetSuccessDevices.add(parser)
                    fragment.repository.addDeviceMacAddress(parser.deviceId, parser.deviceMacByAndroid)
                    tryCatch(ResetConnectTimeTag(parser))
                }
                if (fragment.configNetWaitDevices.size > 0) {
                    withContext(Dispatchers.Main) { updateDeviceCount(fragment) }
                } else if (fragment.configNetWaitWifiDevices.size > 0) {
                    // Waits 3000 ms before launching a new check for the devices still waiting on
                    // Wi-Fi.
                    delay(3000)
                    withContext(Dispatchers.Main) {
                        ConfigNetLaunch(fragment, parser).launch()
                    }
                } else {
                    // Result 1 loads device info and reports success, and 2 opens the device and
                    // returns to MainActivity.
                    when (result) {
                        1 -> {
                            fragment.rxLifeScope.launch {
                                val eval = fragment.repository.getDviceInfo(parser.deviceId)
                                val dev = eval.await()
                                withContext(Dispatchers.Main) {
                                    fragment.success(dev)
                                }
                            }
                        }
                        2 -> {
                            fragment.activity?.runOnUiThread {
                                finishToMain(fragment, parser)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun finishToMain(fragment: BleConfigNetFragment, parser: BleScanPkgParser) {
        // Does nothing once the fragment is detached from its activity.
        if (fragment.activity != null) {
            DeviceManage.findDeviceById(parser.deviceId)?.mpaas?.open()
            fragment.finishToActivity(MainActivity::class.java)
        }
    }


}
