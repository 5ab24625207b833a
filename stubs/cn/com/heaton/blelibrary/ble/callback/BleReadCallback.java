/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleReadCallback): result of one Ble.readByUuid. */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleReadCallback<T> {
    public abstract void onReadSuccess(T device, BluetoothGattCharacteristic characteristic);

    public void onReadFailed(T device, int failedCode) {}
}
