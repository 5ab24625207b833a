/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.PreferencesHelper): the library's own shared
 * preferences file, on Android's SharedPreferences. */
package com.jieli.jl_bt_ota.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesHelper {
    private static final String NAME = "jl_ota_preferences";

    private PreferencesHelper() {}

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
