/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.wrapper.DescWrapperCallback): descriptor read and
 * write results that Ble sends to the wrapper callback. */
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGattDescriptor;

public interface DescWrapperCallback<T> {
    default void onDescReadSuccess(T device, BluetoothGattDescriptor descriptor) {}

    default void onDescReadFailed(T device, int failedCode) {}

    default void onDescWriteSuccess(T device, BluetoothGattDescriptor descriptor) {}

    default void onDescWriteFailed(T device, int failedCode) {}
}
