// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): a call from a mini program,
// its action name and its JSON parameters, as the stand-in container hands it to the plug-ins.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public class H5Event {
    private final String action;
    private final JSONObject param;
    private final H5Page h5page;

    public H5Event(String action, JSONObject param, H5Page h5page) {
        this.action = action;
        this.param = param != null ? param : new JSONObject();
        this.h5page = h5page;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getParam() {
        return param;
    }

    public H5Page getH5page() {
        return h5page;
    }

    @Override
    public String toString() {
        return "H5Event{" + action + ", " + param + "}";
    }
}
