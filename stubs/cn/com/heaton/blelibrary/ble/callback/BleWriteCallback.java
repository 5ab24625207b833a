/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleWriteCallback): result of one Ble.writeByUuid. */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleWriteCallback<T> {
    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);

    public void onWriteFailed(T device, int failedCode) {}
}
