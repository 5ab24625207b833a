// Stand-in for the unserved GeckoView's org.mozilla.geckoview.AllowOrDeny (see GeckoSession.java):
// a delegate's answer to a load request.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
