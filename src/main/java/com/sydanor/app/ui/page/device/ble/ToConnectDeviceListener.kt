/*
 * Handles BLE command results during connection, acting only on a successful type-0 reply (a
 * BleCmd0Result with res 0). It copies the reported device id onto the scanned parser and, when
 * DeviceManage already knows the device, stores its bindTimestamp in the fragment's compareTimes.
 * It then keeps the reply in configDeviceNetInfos and raises the shared isAcceptCmd0Info flag for
 * the caller to read.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.pojo.BleCmd0Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult

import kotlin.jvm.internal.Ref

internal class ToConnectDeviceListener(
    private val parser: BleScanPkgParser,
    private val fragment: BleConfigNet3Fragment,
    private val isAcceptCmd0Info: Ref.BooleanRef
) : Function3<Int, BleCmdResult, Device, Unit> {

    override fun invoke(cmdType: Int, result: BleCmdResult, bleDevice: Device) {
        if (cmdType == 0 && (result is BleCmd0Result) && result.res == 0) {
            parser.deviceId = result.deviceId
            val device = DeviceManage.findDeviceById(parser.deviceId)
            device?.let {
                fragment.compareTimes[device.deviceId!!] = it.bindTimestamp
            }

            fragment.configDeviceNetInfos.put(result.deviceId, result)

            isAcceptCmd0Info.element = true
        }
    }
}
