/*
 * Callback pair notified when system Bluetooth is switched off or on.
 */
package com.sydanor.net.lan.ble.status

interface SystemBluetoothStatusCallback {

    /**
     * 系统蓝牙关闭了
     */
    fun bluetoothOff()

    /**
     * 蓝牙开启了
     */
    fun bluetoothOn()
}
