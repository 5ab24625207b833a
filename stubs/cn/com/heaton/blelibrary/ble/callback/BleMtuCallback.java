/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.BleMtuCallback): result of one Ble.setMTU. */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleMtuCallback<T> {
    public void onMtuChanged(T device, int mtu, int status) {}
}
