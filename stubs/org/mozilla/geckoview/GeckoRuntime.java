// Stand-in for the unserved GeckoView's org.mozilla.geckoview.GeckoRuntime (see GeckoSession.java):
// the settings shared by the sessions opened on it.
package org.mozilla.geckoview;

import android.content.Context;
import android.webkit.WebView;

public class GeckoRuntime {
    final Context context;
    final GeckoRuntimeSettings settings;

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        WebView.setWebContentsDebuggingEnabled(settings.remoteDebuggingEnabled);
        return new GeckoRuntime(context.getApplicationContext(), settings);
    }
}
