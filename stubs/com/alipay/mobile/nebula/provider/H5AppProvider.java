// Stand-in for the unserved mPaaS Nebula providers (com.alipay.mobile.nebula.provider): what the container
// knows about installed mini programs (answered from the stand-in's in-memory app record).
package com.alipay.mobile.nebula.provider;

import com.alipay.mobile.nebula.appcenter.model.AppInfo;

public interface H5AppProvider {
    /** The installed version, or null when the app is not installed. */
    String getVersion(String appId);

    boolean isInstalled(String appId, String version);

    /** Whether the app is a React Native package rather than an H5/tiny one. */
    boolean isRNApp(String appId);

    /** The installed app, or null. */
    AppInfo getAppInfo(String appId);
}
