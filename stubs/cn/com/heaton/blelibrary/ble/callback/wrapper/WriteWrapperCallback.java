/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.wrapper.WriteWrapperCallback): characteristic write
 * results that Ble sends to the wrapper callback. */
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGattCharacteristic;

public interface WriteWrapperCallback<T> {
    default void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic) {}

    default void onWriteFailed(T device, int failedCode) {}
}
