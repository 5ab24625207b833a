// Stand-in for the unserved mPaaS Nebula app centre (com.alipay.mobile.nebula.appcenter): one package
// download of the stand-in container.
package com.alipay.mobile.nebula.appcenter.download;

public class H5DownloadRequest {
    public final String appId;
    public final String version;

    public H5DownloadRequest(String appId, String version) {
        this.appId = appId;
        this.version = version;
    }
}
