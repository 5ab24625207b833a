/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleReadDescCallback): result of one Ble.readDesByUuid. */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattDescriptor;

public abstract class BleReadDescCallback<T> {
    public abstract void onDescReadSuccess(T device, BluetoothGattDescriptor descriptor);

    public void onDescReadFailed(T device, int failedCode) {}
}
