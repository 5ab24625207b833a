// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): a running mini-program page.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public interface H5Page extends H5CoreNode {
    /** Sends an event into the page, as its toolbar or keys do. */
    void sendEvent(String action, JSONObject param);

    /** The channel from native code to the mini program. */
    H5Bridge getBridge();

    /** The title bar of the screen showing the page, or null while none shows it. */
    com.alipay.mobile.nebula.view.H5TitleView getH5TitleBar();
}
