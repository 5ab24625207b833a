/*
 * Periodic daemon check that sends a keep-alive command to each connected single-BLE device,
 * skipping devices mid-OTA or without a BLE connection. It runs only while Bluetooth is enabled
 * and at least one BLE device is registered.
 */
package com.sydanor.app.lib.check

import com.sydanor.common.deamon.IChecker
import com.sydanor.net.api.NetApi
import com.sydanor.net.api.abs.sendMessage
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.BleHelper

object BleHeartChecker : IChecker {

    override fun onAppDeamonCheck() {
        DeviceManage.forEachDevice(DeviceNetType.BLE) {
            if (it !is SingleBleDevice) return@forEachDevice
            if (it.isOtaing) return@forEachDevice
            //检查蓝牙命令
            val bled = it.bleDevice
            if (bled != null && bled.isConnected) {
                // The command carries the current Unix time in whole seconds, truncated to Int;
                // with no heart sender available nothing is sent.
                val byteArray = it.getBleKeepHeartCmd8((System.currentTimeMillis() / 1000).toInt())
                NetApi.getBleHeartSender()?.sendMessage(it, byteArray)
            }
        }
    }

    override fun onCheckException(e: Exception) {
        super.onCheckException(e)
        e.printStackTrace()
    }

    override fun isHandleChecker(): Boolean {
        return BleHelper.ble.isBleEnable() && DeviceManage.getDeviceNum(DeviceNetType.BLE) > 0
    }
}
