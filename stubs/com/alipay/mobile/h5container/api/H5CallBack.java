// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): the reply of a mini program to
// a message sent through H5Bridge.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public interface H5CallBack {
    void onCallBack(JSONObject reply);
}
