// Stand-in for the unserved mPaaS multimedia helper (com.alipay.android.phone.mobilecommon.multimediabiz):
// the empty-text test.
package com.alipay.android.phone.mobilecommon.multimediabiz.biz.http.util;

public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
