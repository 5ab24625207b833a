// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): the container service, which
// knows the page on top.
package com.alipay.mobile.h5container.service;

import com.alipay.mobile.h5container.api.H5Page;

public interface H5Service {
    H5Page getTopH5Page();
}
