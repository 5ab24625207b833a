package com.uc.webview.export.extension;

import android.webkit.ValueCallback;

import com.uc.webview.export.internal.setup.SetupResult;

final class DownloadExceptionCallback implements ValueCallback {
    /**
     * The loader's data is read on each call rather than captured here, so later changes to it are
     * reported.
     */
    final ExtensionLoader holder;
    DownloadExceptionCallback(ExtensionLoader host) {
        holder = host;
    }

    public final void onReceiveValue(Object o) {
        SetupResult setupResult = (SetupResult)o;
        // Reports the download exception to UCCore together with the loader's data
        UCCore.access$5800("downloadException", setupResult, holder.data);
    }
}
