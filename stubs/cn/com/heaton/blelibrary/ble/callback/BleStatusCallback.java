/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleStatusCallback): the system Bluetooth switch,
 * given to Ble.setBleStatusCallback. */
package cn.com.heaton.blelibrary.ble.callback;

public interface BleStatusCallback {
    void onBluetoothStatusChanged(boolean isOn);
}
