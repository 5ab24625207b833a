// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): a JS-API plug-in as the
// stand-in container drives it (onPrepare, onInitialize, interceptEvent/handleEvent per call, onRelease).
package com.alipay.mobile.h5container.api;

public interface H5Plugin {
    void onPrepare(H5EventFilter filter);

    void onInitialize(H5CoreNode coreNode);

    boolean interceptEvent(H5Event event, H5BridgeContext context);

    boolean handleEvent(H5Event event, H5BridgeContext context);

    void onRelease();
}
