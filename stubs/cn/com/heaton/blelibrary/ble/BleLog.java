/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (BleLog): the library's log, on android.util.Log, switched by
 * Ble.options().setLogBleEnable. */
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public final class BleLog {
    static volatile boolean enabled = true;

    private BleLog() {}

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
