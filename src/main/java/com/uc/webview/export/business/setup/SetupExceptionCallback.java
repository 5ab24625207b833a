/*
 * Handles a setup exception by logging the result, marking the host task's shared status holder as
 * EXCEPTION, and then passing the result back to the host task.
 */
package com.uc.webview.export.business.setup;

import android.webkit.ValueCallback;

import com.uc.webview.export.business.status.SetupStatus;
import com.uc.webview.export.internal.setup.SetupResult;
import com.uc.webview.export.internal.utility.Log;

final class SetupExceptionCallback implements ValueCallback {
    final SetupTask host;
    SetupExceptionCallback(SetupTask setupTask) {
        host = setupTask;
    }

    public final void onReceiveValue(Object o) {
        SetupResult result = (SetupResult)o;
        Log.d(SetupTask.TAG, "exception "+result);
        SetupStatus status = SetupStatus.EXCEPTION;
        // The status is set before the result is passed on, so anything that reads the holder
        // during that call already sees EXCEPTION.
        host.statusHolder.setStatus(status);
        SetupTask.access$6200(host, result);
    }
}
