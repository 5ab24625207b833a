/*
 * Configures only the fragment's waiting third-party devices, repeating passes until that list is
 * empty. Each pass iterates a copy of the list. A device whose toConfigNetThird returns non-zero
 * moves from the wait list to the success list, and its views are swapped on the main thread. A
 * zero result leaves the device queued for the next pass.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.ui.page.device.ThirdDevicePo
import com.sydanor.net.device.abs.DeviceNetType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartConfigNetThirdLoop(private val fragment: BleConfigNet2Fragment) {

    suspend fun run() {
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
