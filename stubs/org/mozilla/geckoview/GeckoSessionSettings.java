// Stand-in for the unserved GeckoView's org.mozilla.geckoview.GeckoSessionSettings (see
// GeckoSession.java): the per-session options this app sets. The mobile user agent is the
// WebView's own.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;

    private boolean allowJavascript = true;
    private int userAgentMode = USER_AGENT_MODE_MOBILE;

    public boolean getAllowJavascript() {
        return allowJavascript;
    }

    public void setAllowJavascript(boolean allow) {
        allowJavascript = allow;
    }

    public int getUserAgentMode() {
        return userAgentMode;
    }

    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
    }
}
