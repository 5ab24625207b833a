/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleScanCallback): what Ble.startScan reports to
 * its caller, on Android's BluetoothLeScanner. */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    public void onStart() {}

    public void onStop() {}

    /** scanRecord is the raw advertisement (empty when the system gave none). */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onScanFailed(int errorCode) {}
}
