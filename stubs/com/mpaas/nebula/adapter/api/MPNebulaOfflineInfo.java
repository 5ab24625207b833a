// Stand-in for the unserved mPaaS Nebula adapter (com.mpaas.nebula.adapter.api): one preset mini-program
// package (file name, app id, version) for MPNebula.loadOfflineNebula.
package com.mpaas.nebula.adapter.api;

public class MPNebulaOfflineInfo {
    public final String offlineFileName;
    public final String appId;
    public final String version;

    public MPNebulaOfflineInfo(String offlineFileName, String appId, String version) {
        this.offlineFileName = offlineFileName;
        this.appId = appId;
        this.version = version;
    }
}
