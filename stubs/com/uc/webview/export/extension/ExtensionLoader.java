// Stand-in for the unserved UC web core (com.uc.webview.export): loads a web-core extension; its download
// failures and update progress reach UCCore through DownloadExceptionCallback and UpdateProgressCallback.
package com.uc.webview.export.extension;

import android.webkit.ValueCallback;

import com.uc.webview.export.internal.setup.SetupResult;

public class ExtensionLoader {
    final Object data;
    private final ValueCallback<Object> downloadException = new DownloadExceptionCallback(this);
    private final ValueCallback<Object> updateProgress = new UpdateProgressCallback(this);

    public ExtensionLoader(Object data) {
        this.data = data;
    }

    public void reportProgress(SetupResult result) {
        updateProgress.onReceiveValue(result);
    }

    public void reportDownloadFailure(SetupResult result) {
        downloadException.onReceiveValue(result);
    }
}
