/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.wrapper.ConnectWrapperCallback): connection events
 * that Ble sends to the wrapper callback set with Ble.options().setBleWrapperCallback. */
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGatt;

public interface ConnectWrapperCallback<T> {
    default void onConnectionChanged(T device) {}

    default void onConnectFailed(T device, int errorCode) {}

    default void onReady(T device) {}

    default void onServicesDiscovered(T device, BluetoothGatt gatt) {}
}
