// Stand-in for the unserved mPaaS analytics logger (com.mpaas.mas.adapter): keeps the user id and writes
// error reports to Android's log, tagged with it (there is no report server here).
package com.mpaas.mas.adapter.api;

import android.util.Log;

public final class MPLogger {
    private static volatile String userId = "";

    private MPLogger() {
    }

    public static void setUserId(String id) {
        userId = id != null ? id : "";
    }

    public static String getUserId() {
        return userId;
    }

    public static void error(String tag, String message) {
        Log.e(tag, "[user " + userId + "] " + message);
    }
}
