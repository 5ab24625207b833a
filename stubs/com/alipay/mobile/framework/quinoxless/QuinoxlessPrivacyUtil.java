// Stand-in for the unserved mPaaS framework privacy helper (com.alipay.mobile.framework.quinoxless): the
// user's agreement kept in SharedPreferences, and the agreement broadcast sent within the app.
package com.alipay.mobile.framework.quinoxless;

import android.content.Context;
import android.content.Intent;

public final class QuinoxlessPrivacyUtil {
    public static final String ACTION_PRIVACY_AGREED = "com.alipay.mobile.framework.quinoxless.PRIVACY_AGREED";
    private static final String PREFS = "mpaas_privacy";
    private static final String KEY_AGREED = "user_agreed";

    private QuinoxlessPrivacyUtil() {
    }

    public static void sendPrivacyAgreedBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_PRIVACY_AGREED).setPackage(context.getPackageName()));
    }

    public static boolean isUserAgreed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }

    public static void setUserAgreedState(Context context, boolean agreed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).apply();
    }
}
