/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.wrapper.NotifyWrapperCallback): notification events
 * that Ble sends to the wrapper callback. */
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGattCharacteristic;

public interface NotifyWrapperCallback<T> {
    default void onChanged(T device, BluetoothGattCharacteristic characteristic) {}

    default void onNotifySuccess(T device) {}

    default void onNotifyCanceled(T device) {}

    default void onNotifyFailed(T device, int failedCode) {}
}
