/*
 * Gives Java code a singleton for setting the reconnect address of the upgrade BleManager is
 * running. It also maps Android connection states onto BluetoothOTAManager connection codes.
 */
package com.sydanor.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothProfile
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager

/**
 * 当前升级(BleManager.StartJlOta 建的 JLOtaManage)的设置, 以及连接状态到升级管理连接码的换算
 */
object OTAManager {

    @JvmStatic
    fun getInstance() = this

    /**
     * 设备重启后以这个地址重连(不设时用原地址)
     */
    fun setReconnectAddr(addr: String?) {
        // When no upgrade is running, the address is ignored.
        BleManager.otaManage?.setReconnectAddr(addr)
    }

    /**
     * BluetoothProfile 连接状态 -> BluetoothOTAManager.CONNECTION_*
     */
    @JvmStatic
    fun changeConnectStatus(status: Int): Int = when (status) {
        // Any other value, including STATE_DISCONNECTING and STATE_DISCONNECTED, maps to
        // CONNECTION_DISCONNECT.
        BluetoothProfile.STATE_CONNECTED -> BluetoothOTAManager.CONNECTION_OK
        BluetoothProfile.STATE_CONNECTING -> BluetoothOTAManager.CONNECTION_CONNECTING
        else -> BluetoothOTAManager.CONNECTION_DISCONNECT
    }
}
