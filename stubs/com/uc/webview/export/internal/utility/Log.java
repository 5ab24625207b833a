// Stand-in for the unserved UC web core (com.uc.webview.export): its log, on Android's Log.
package com.uc.webview.export.internal.utility;

public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
