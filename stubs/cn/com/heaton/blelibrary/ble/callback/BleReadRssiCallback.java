/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleReadRssiCallback): result of one Ble.readRssi
 * (a failed read is not reported). */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleReadRssiCallback<T> {
    public void onReadRssiSuccess(T device, int rssi) {}
}
