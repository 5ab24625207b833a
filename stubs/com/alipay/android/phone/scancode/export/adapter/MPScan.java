// Stand-in for the unserved mPaaS scan service (com.alipay.android.phone.scancode.export.adapter): opens the
// stand-in scan screen (MPScanActivity) and hands its result, an Intent whose data is the scanned text, to
// the callback; (false, null) when the screen is left without a result.
package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.content.Intent;

import com.alipay.android.phone.scancode.export.ScanRequest;

public final class MPScan {
    public interface ScanCallback {
        void onScanResult(boolean success, Intent result);
    }

    private static ScanCallback pending;

    private MPScan() {
    }

    public static void startMPaasScanActivity(Activity activity, ScanRequest request, ScanCallback callback) {
        if (activity == null) {
            return;
        }
        synchronized (MPScan.class) {
            pending = callback;
        }
        activity.startActivity(new Intent(activity, MPScanActivity.class)
                .putExtra(MPScanActivity.EXTRA_SCAN_TYPE, request.getScanType().name()));
    }

    /** Ends the pending scan; called by the scan screen. */
    static void deliver(boolean success, Intent result) {
        ScanCallback callback;
        synchronized (MPScan.class) {
            callback = pending;
            pending = null;
        }
        if (callback != null) {
            callback.onScanResult(success, result);
        }
    }
}
