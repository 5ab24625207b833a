// Stand-in for the unserved mPaaS diagnosis service (com.mpaas.mas.adapter): there is no diagnosis server
// here, so the sync channel only records that it was opened and for which context.
package com.mpaas.mas.adapter.api;

import android.content.Context;
import android.util.Log;

public final class MPDiagnose {
    private static volatile boolean syncChannelOpen;

    private MPDiagnose() {
    }

    public static void initSyncChannel(Context context) {
        syncChannelOpen = context != null;
        Log.d("MPDiagnose", "sync channel " + (syncChannelOpen ? "open" : "not opened: no context"));
    }

    public static boolean isSyncChannelOpen() {
        return syncChannelOpen;
    }
}
