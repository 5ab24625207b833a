// Stand-in for the unserved mPaaS Nebula adapter (com.mpaas.nebula.adapter.api): the loading view class of
// the container screen, and the IDE debug launch (the QR code's URI names the app by its "appId" query
// parameter, else the URI itself stands for the app).
package com.mpaas.nebula.adapter.api;

import android.net.Uri;
import android.os.Bundle;

public final class MPTinyHelper {
    private static final MPTinyHelper INSTANCE = new MPTinyHelper();

    private volatile String tinyAppVHost;
    private volatile Class<? extends MPTinyBaseIntermediateLoadingView> loadingViewClass;

    private MPTinyHelper() {
    }

    public static MPTinyHelper getInstance() {
        return INSTANCE;
    }

    public void setTinyAppVHost(String host) {
        tinyAppVHost = host;
    }

    public String getTinyAppVHost() {
        return tinyAppVHost;
    }

    public void setLoadingViewClass(Class<? extends MPTinyBaseIntermediateLoadingView> viewClass) {
        loadingViewClass = viewClass;
    }

    public Class<? extends MPTinyBaseIntermediateLoadingView> getLoadingViewClass() {
        return loadingViewClass;
    }

    public void launchIdeQRCode(Uri uri, Bundle params) {
        Bundle debugParams = params != null ? new Bundle(params) : new Bundle();
        debugParams.putString("debugUrl", uri.toString());
        if (tinyAppVHost != null) {
            debugParams.putString("vhost", tinyAppVHost);
        }
        String appId = uri.isHierarchical() ? uri.getQueryParameter("appId") : null;
        MPNebula.startApp(appId != null ? appId : uri.toString(), debugParams);
    }
}
