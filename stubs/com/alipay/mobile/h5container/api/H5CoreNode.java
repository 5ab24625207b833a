// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): a node of the container
// (here always the page) that a plug-in is initialised with.
package com.alipay.mobile.h5container.api;

public interface H5CoreNode {
}
