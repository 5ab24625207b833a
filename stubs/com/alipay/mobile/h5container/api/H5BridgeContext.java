// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): the answer channel of one
// mini-program call; what a plug-in sends here goes back to the caller of the stand-in container.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public interface H5BridgeContext {
    /** Answers the call; false when it was already answered. */
    boolean sendBridgeResult(JSONObject result);

    /** Answers the call with an error; false when it was already answered. */
    boolean sendError(H5Event event, String error);
}
