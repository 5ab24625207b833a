// Stand-in for the unserved GeckoView's org.mozilla.geckoview.GeckoResult (see GeckoSession.java):
// a delegate's answer. The WebView-based session asks for answers synchronously, so a result here
// always holds its value from the start.
package org.mozilla.geckoview;

public class GeckoResult<T> {
    private final T value;

    private GeckoResult(T value) {
        this.value = value;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value);
    }

    /** A load request answered with DENY: the load does not happen. */
    public static GeckoResult<AllowOrDeny> deny() {
        return fromValue(AllowOrDeny.DENY);
    }

    /** The value this result holds. */
    T poll() {
        return value;
    }
}
