package com.uc.webview.export.extension;

import android.webkit.ValueCallback;

import com.uc.webview.export.internal.setup.SetupResult;

final class UpdateProgressCallback implements ValueCallback {
    final ExtensionLoader holder;
    UpdateProgressCallback(ExtensionLoader host) {
        holder = host;
    }

    public final void onReceiveValue(Object o) {
        // Raw ValueCallback: a value that is not a SetupResult throws ClassCastException here,
        // while null casts through.
        SetupResult setupResult = (SetupResult)o;
        // Reports the progress event to UCCore together with the loader's data
        UCCore.access$5800("updateProgress", setupResult, holder.data);
    }
}
