// Stand-in for the unserved GeckoView's org.mozilla.geckoview.GeckoRuntimeSettings (see
// GeckoSession.java): the runtime options this app sets, applied to each session's WebView.
// inputAutoZoomEnabled, aboutConfigEnabled and webManifest have no WebView counterpart and are
// only kept.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    /** Plain HTTP pages, and HTTP content in HTTPS pages, may load. */
    public static final int ALLOW_ALL = 0;

    int allowInsecureConnections = ALLOW_ALL;
    boolean javaScriptEnabled = true;
    boolean doubleTapZoomingEnabled = true;
    boolean inputAutoZoomEnabled = true;
    boolean forceUserScalableEnabled = false;
    boolean aboutConfigEnabled = false;
    boolean loginAutofillEnabled = false;
    boolean webManifest = true;
    boolean consoleOutput = false;
    boolean remoteDebuggingEnabled = false;
    boolean debugLogging = false;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder allowInsecureConnections(int level) {
            settings.allowInsecureConnections = level;
            return this;
        }

        public Builder javaScriptEnabled(boolean flag) {
            settings.javaScriptEnabled = flag;
            return this;
        }

        public Builder doubleTapZoomingEnabled(boolean flag) {
            settings.doubleTapZoomingEnabled = flag;
            return this;
        }

        public Builder inputAutoZoomEnabled(boolean flag) {
            settings.inputAutoZoomEnabled = flag;
            return this;
        }

        public Builder forceUserScalableEnabled(boolean flag) {
            settings.forceUserScalableEnabled = flag;
            return this;
        }

        public Builder aboutConfigEnabled(boolean flag) {
            settings.aboutConfigEnabled = flag;
            return this;
        }

        public Builder loginAutofillEnabled(boolean flag) {
            settings.loginAutofillEnabled = flag;
            return this;
        }

        public Builder webManifest(boolean flag) {
            settings.webManifest = flag;
            return this;
        }

        public Builder consoleOutput(boolean flag) {
            settings.consoleOutput = flag;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean flag) {
            settings.remoteDebuggingEnabled = flag;
            return this;
        }

        public Builder debugLogging(boolean flag) {
            settings.debugLogging = flag;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
