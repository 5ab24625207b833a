/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.wrapper.ReadWrapperCallback): characteristic read
 * results that Ble sends to the wrapper callback. */
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGattCharacteristic;

public interface ReadWrapperCallback<T> {
    default void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {}

    default void onReadFailed(T device, int failedCode) {}
}
