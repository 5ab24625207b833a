// Stand-in for the unserved GeckoView's org.mozilla.geckoview.PanZoomController (see
// GeckoSession.java): whether a long press reaches the page (text selection, context menu).
package org.mozilla.geckoview;

public class PanZoomController {
    private boolean longpressEnabled = true;

    public boolean isLongpressEnabled() {
        return longpressEnabled;
    }

    public void setLongpressEnabled(boolean enabled) {
        longpressEnabled = enabled;
    }
}
