// Stand-in for the unserved mPaaS framework (com.mpaas.framework.adapter): its service look-up; the stand-in
// container's H5Service (the page on top) is the one service it has.
package com.mpaas.framework.adapter.api;

import com.alipay.mobile.h5container.service.H5Service;
import com.mpaas.nebula.container.H5ContainerPage;

public final class MPFramework {
    private static final H5Service h5Service = H5ContainerPage::getTop;

    private MPFramework() {
    }

    public static Object getExternalService(String name) {
        return H5Service.class.getName().equals(name) ? h5Service : null;
    }
}
