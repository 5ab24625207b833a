// Stand-in for the unserved mPaaS Nebula providers (com.alipay.mobile.nebula.provider): the key under which
// the app-centre preset configuration is set; the app sets it and nothing reads members of it.
package com.alipay.mobile.nebula.provider;

public interface H5AppCenterPresetProvider {
}
