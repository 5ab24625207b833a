/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (callback.wrapper.MtuWrapperCallback): MTU changes that Ble sends
 * to the wrapper callback. */
package cn.com.heaton.blelibrary.ble.callback.wrapper;

public interface MtuWrapperCallback<T> {
    default void onMtuChanged(T device, int mtu, int status) {}
}
