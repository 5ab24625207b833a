/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.PreferencesHelper): the library's settings store, on Android's SharedPreferences. */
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
