// Stand-in for the unserved mPaaS beehive utilities (com.alipay.mobile.beehive.util): hides the soft
// keyboard through Android's InputMethodManager.
package com.alipay.mobile.beehive.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyBoardUtil {
    private KeyBoardUtil() {
    }

    public static void hideKeyBoard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
