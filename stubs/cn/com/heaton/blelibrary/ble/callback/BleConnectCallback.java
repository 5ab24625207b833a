/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleConnectCallback): connection state of one address,
 * given to Ble.connect and kept until Ble.cancelCallback. */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleConnectCallback<T> {
    public abstract void onConnectionChanged(T device);

    public void onConnectFailed(T device, int errorCode) {}
}
