package com.sydanor.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothProfile
import com.sydanor.net.lan.ble.ota.jieli.JLOtaManage

/**
 * 当前升级所用的 JLOtaManage
 */
object OTAManager {

    fun getInstance(): JLOtaManage =
        checkNotNull(BleManager.otaManage) { "没有正在进行的升级" }

    /**
     * BluetoothProfile 连接状态 -> 升级管理的连接状态(1 已连接, 3 连接中, 0 未连接)
     */
    @JvmStatic
    fun changeConnectStatus(status: Int): Int = when (status) {
        BluetoothProfile.STATE_CONNECTED -> 1
        BluetoothProfile.STATE_CONNECTING -> 3
        else -> 0
    }
}
