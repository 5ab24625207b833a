/*
 * Reports whether a BLE write to a device's service characteristic succeeded, with its data.
 */
package com.sydanor.net.lan.ble.ota.jieli.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface OnWriteDataCallback {
    void onBleResult(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean isSuccess, byte[] data);
}
