package com.sydanor.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothDevice

/**
 * 升级过程中的蓝牙连接事件; status 为 BluetoothProfile 的连接状态
 */
open class BleEventCallback {
    open fun onBleConnection(device: BluetoothDevice, status: Int) {}
}
