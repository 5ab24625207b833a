/*
 * Single-method callback taking a BluetoothDevice and its RSSI reading.
 */
package com.sydanor.net.lan.bt

import android.bluetooth.BluetoothDevice

interface FindDeviceListener {
    fun accept(device: BluetoothDevice, rssi: Int)
}
