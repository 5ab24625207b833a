// Stand-in for the unserved mPaaS multimedia helper (com.alipay.android.phone.mobilecommon.multimediabiz):
// the ContentResolver of the Application the container was set up with.
package com.alipay.android.phone.mobilecommon.multimediabiz.biz.utils;

import android.content.ContentResolver;

import com.alipay.mobile.framework.quinoxless.QuinoxlessFramework;

public final class AppUtils {
    private AppUtils() {
    }

    public static ContentResolver getContentResolver() {
        return QuinoxlessFramework.getApplicationContext().getContentResolver();
    }
}
