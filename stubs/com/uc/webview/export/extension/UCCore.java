// Stand-in for the unserved UC web core (com.uc.webview.export): the core's event hub; events of the
// extension loaders go to the listener set here.
package com.uc.webview.export.extension;

import com.uc.webview.export.internal.setup.SetupResult;

public final class UCCore {
    public interface EventListener {
        void onEvent(String event, SetupResult result, Object data);
    }

    private static volatile EventListener listener;

    private UCCore() {
    }

    public static void setEventListener(EventListener l) {
        listener = l;
    }

    static void access$5800(String event, SetupResult result, Object data) {
        com.uc.webview.export.internal.utility.Log.d("UCCore", event + " " + result);
        EventListener l = listener;
        if (l != null) {
            l.onEvent(event, result, data);
        }
    }
}
