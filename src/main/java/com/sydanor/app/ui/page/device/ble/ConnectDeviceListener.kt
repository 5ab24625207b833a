/*
 * Handles BLE command results and reacts only to a successful command 0. It stores the reported
 * device id on the parser and records the bind time of a device already known under that id. It
 * also saves the result under the device id in the fragment's configDeviceNetInfos and sets the
 * shared flag, so the caller sees that cmd0 info arrived.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.pojo.BleCmd0Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import kotlin.jvm.internal.Ref

/**
 * 接收 `cmd0` 的结果，
 * 成功时记录设备 id、绑定时间和配网信息
 */
internal class ConnectDeviceListener(
    private val parse: BleScanPkgParser,
    private val fragment: BleConfigNet2Fragment,
    private val isAcceptCmd0Info: Ref.BooleanRef
) : (Int, BleCmdResult, Device) -> Unit {

    override fun invoke(cmd: Int, bleCmdResult: BleCmdResult, device: Device) {
        if (cmd == 0 && bleCmdResult is BleCmd0Result) {
            // A null res counts as failure, the same as any nonzero code.
            if (bleCmdResult.res != null && bleCmdResult.res!!.toInt() == 0) {
                parse.deviceId = bleCmdResult.deviceId
                val handleDevice = DeviceManage.findDeviceById(parse.deviceId)

                if (handleDevice != null) {
                    fragment.compareTimes[handleDevice.deviceId!!] = handleDevice.bindTimestamp
                }
                fragment.configDeviceNetInfos[bleCmdResult.deviceId] = bleCmdResult

                isAcceptCmd0Info.element = true
            }
        }
    }

}
