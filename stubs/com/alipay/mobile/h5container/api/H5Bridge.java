// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): the page's channel from native
// code to the mini program.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public interface H5Bridge {
    /** Hands a message (action + data) to the mini program; the callback, if any, gets its reply. */
    void sendDataWarpToWeb(String action, JSONObject data, H5CallBack callback);
}
