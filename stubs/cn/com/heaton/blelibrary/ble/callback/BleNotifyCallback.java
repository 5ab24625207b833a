/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleNotifyCallback): result of Ble.enableNotify /
 * enableNotifyByUuid, then every notification of that characteristic. */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {}

    public void onNotifyCanceled(T device) {}

    public void onNotifyFailed(T device, int failedCode) {}
}
