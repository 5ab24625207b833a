/*
 * Handles one BLE command reply during network setup. A successful command-0 reply stores the
 * device ID on the parser, fills the fragment's maps and sets a shared flag to true.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.pojo.BleCmd0Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import kotlin.jvm.internal.Ref

internal class ConnectDeviceListener(private val parse: BleScanPkgParser,
                                     private val fragment: BleConfigNetFragment,
                                     private val isAcceptCmd0Info: Ref.BooleanRef) :
    (Int, BleCmdResult, Device) -> Unit {
    override fun invoke(error_code: Int, result: BleCmdResult, device: Device) {
        // Only error code 0 with a BleCmd0Result whose res is 0 counts. Any other reply leaves the
        // parser, the maps and the flag unchanged.
        if (error_code == 0 && result is BleCmd0Result && result.res == 0) {
            parse.deviceId = result.deviceId

            // The lookup uses the ID that was just stored. A device that is not already known adds
            // no timestamp entry.
            val mDevice = DeviceManage.findDeviceById(parse.deviceId)
            if (mDevice != null) {
                fragment.compareTimes[mDevice.deviceId] = mDevice.bindTimestamp
            }
            fragment.configDeviceNetInfos[result.deviceId] = result

            // The flag is set last, after both fragment maps are filled.
            isAcceptCmd0Info.element = true

        }
    }
}
