/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.PreferencesHelper): the shared preferences of the
 * OTA settings (the app reads its "use_custom_reconnect_way" switch there). */
package com.jieli.jl_bt_ota.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesHelper {
    private static final String NAME = "jl_bt_ota";

    private PreferencesHelper() {}

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
