// Stand-in for the unserved UC web core (com.uc.webview.export): a web-core set-up task, its status and the
// result of its failure; failures reach it through SetupExceptionCallback.
package com.uc.webview.export.business.setup;

import android.webkit.ValueCallback;

import com.uc.webview.export.business.status.SetupStatus;
import com.uc.webview.export.internal.setup.SetupResult;

public class SetupTask {
    static final String TAG = "SetupTask";

    public static final class StatusHolder {
        private volatile SetupStatus status;

        public void setStatus(SetupStatus status) {
            this.status = status;
        }

        public SetupStatus getStatus() {
            return status;
        }
    }

    final StatusHolder statusHolder = new StatusHolder();
    private volatile SetupResult failure;
    private final ValueCallback<Object> exceptionCallback = new SetupExceptionCallback(this);

    /** Reports a failed step of this task. */
    public void fail(SetupResult result) {
        exceptionCallback.onReceiveValue(result);
    }

    public SetupStatus getStatus() {
        return statusHolder.getStatus();
    }

    public SetupResult getFailure() {
        return failure;
    }

    static void access$6200(SetupTask task, SetupResult result) {
        task.failure = result;
    }
}
