package com.sydanor.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothDevice

/**
 * 升级设备的连接事件(由 BleManager 转来); status 为 BluetoothProfile 的连接状态(STATE_CONNECTED 等)
 */
abstract class BleEventCallback {
    open fun onBleConnection(bluetoothDevice: BluetoothDevice, status: Int) {}
}
