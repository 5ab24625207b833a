// Stand-in for the unserved mPaaS Nebula providers (com.alipay.mobile.nebula.provider): asked by the
// container screen for each key press; a key it intercepts is not handled by the screen itself.
package com.alipay.mobile.nebula.provider;

import android.view.KeyEvent;

import com.alipay.mobile.h5container.api.H5Page;

public interface MPH5OnKeyDownProvider {
    boolean onKeyDown(H5Page h5Page, int keyCode, KeyEvent keyEvent);

    boolean needIntercept(H5Page h5Page, int keyCode, KeyEvent keyEvent);
}
