/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.JL_Log): the library's log switch, on
 * android.util.Log. Debug lines are written only when switched on; warnings and errors always. */
package com.jieli.jl_bt_ota.util;

import android.util.Log;

public final class JL_Log {
    private static volatile boolean log;

    private JL_Log() {}

    public static void setLog(boolean enable) {
        log = enable;
    }

    public static void d(String tag, String msg) {
        if (log) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
