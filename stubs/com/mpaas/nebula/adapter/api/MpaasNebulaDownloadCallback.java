// Stand-in for the unserved mPaaS Nebula adapter (com.mpaas.nebula.adapter.api): progress and result of
// MPNebula.downloadApp (onProgress then onFinish, or onFailed).
package com.mpaas.nebula.adapter.api;

import com.alipay.mobile.nebula.appcenter.download.H5DownloadRequest;

public class MpaasNebulaDownloadCallback {
    public void onAppHasDownloaded(String appId, String version) {
    }

    public void onProgress(H5DownloadRequest request, int progress) {
    }

    public void onFinish(H5DownloadRequest request, String savePath) {
    }

    public void onFailed(H5DownloadRequest request, int errorCode, String errorMsg) {
    }
}
