// Stand-in for the unserved GeckoView's org.mozilla.geckoview.GeckoView (see GeckoSession.java):
// the view that shows a session's page.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows [session]'s page here, in place of any session shown before. */
    public void setSession(GeckoSession session) {
        removeAllViews();
        addView(session.createWebView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
