// Stand-in for the unserved GeckoView's org.mozilla.geckoview.WebRequestError (see
// GeckoSession.java): why a page failed to load, with the WebView error code
// (WebViewClient.ERROR_*) and its description as the message.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;

    WebRequestError(int code, String description) {
        super(description);
        this.code = code;
    }
}
