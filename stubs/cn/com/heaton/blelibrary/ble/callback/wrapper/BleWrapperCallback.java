/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.wrapper.BleWrapperCallback): the one callback the app
 * registers with Ble.options().setBleWrapperCallback; Ble calls it for every scan, connection, notify, read, write,
 * descriptor and MTU event, besides the callback passed to the single call. */
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import cn.com.heaton.blelibrary.ble.model.ScanRecord;

public abstract class BleWrapperCallback<T> implements ConnectWrapperCallback<T>, NotifyWrapperCallback<T>,
        WriteWrapperCallback<T>, ReadWrapperCallback<T>, DescWrapperCallback<T>, MtuWrapperCallback<T> {

    public void onStart() {}

    public void onStop() {}

    public void onLeScan(T device, int rssi, byte[] scanRecord) {}

    public void onScanFailed(int errorCode) {}

    public void onParsedData(T device, ScanRecord scanRecord) {}
}
