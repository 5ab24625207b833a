// Stand-in for the unserved mPaaS Nebula app centre: the in-memory record of the mini-program packages the
// container can fetch (those given to MPNebula.loadOfflineNebula), the ones downloaded and the ones
// installed; it is also the container's own H5AppProvider.
package com.mpaas.nebula.container;

import com.alipay.mobile.nebula.appcenter.model.AppInfo;
import com.alipay.mobile.nebula.provider.H5AppProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NebulaAppCenter implements H5AppProvider {
    private static final NebulaAppCenter INSTANCE = new NebulaAppCenter();

    private final Map<String, AppInfo> packages = new ConcurrentHashMap<>();
    private final Map<String, AppInfo> downloaded = new ConcurrentHashMap<>();
    private final Map<String, AppInfo> installed = new ConcurrentHashMap<>();
    private volatile String verificationKey = "";

    private NebulaAppCenter() {
    }

    public static NebulaAppCenter get() {
        return INSTANCE;
    }

    /** Makes a package fetchable; it counts as downloaded, since its file is at hand. */
    public void addPackage(AppInfo info) {
        packages.put(info.app_id, info);
        downloaded.put(info.app_id, info);
    }

    /** The package fetched for appId, or null when the container has none. */
    public AppInfo download(String appId) {
        AppInfo pkg = appId != null ? packages.get(appId) : null;
        if (pkg != null) {
            downloaded.put(appId, pkg);
        }
        return pkg;
    }

    /** Installs the downloaded package of appId; null when none was downloaded. */
    public AppInfo install(String appId) {
        AppInfo pkg = appId != null ? downloaded.get(appId) : null;
        if (pkg != null) {
            installed.put(appId, pkg);
        }
        return pkg;
    }

    /** Forgets an installed app of that version (a new download is then needed); false when none. */
    public boolean delete(String appId, String version) {
        AppInfo app = appId != null ? installed.get(appId) : null;
        if (app == null || !app.version.equals(version)) {
            return false;
        }
        installed.remove(appId);
        downloaded.remove(appId);
        return true;
    }

    public void setVerificationKey(String key) {
        verificationKey = key != null ? key : "";
    }

    public boolean isVerificationEnabled() {
        return !verificationKey.trim().isEmpty();
    }

    @Override
    public String getVersion(String appId) {
        AppInfo app = getAppInfo(appId);
        return app != null ? app.version : null;
    }

    @Override
    public boolean isInstalled(String appId, String version) {
        AppInfo app = getAppInfo(appId);
        return app != null && app.version.equals(version);
    }

    /** The stand-in runs H5/tiny packages only. */
    @Override
    public boolean isRNApp(String appId) {
        return false;
    }

    @Override
    public AppInfo getAppInfo(String appId) {
        return appId != null ? installed.get(appId) : null;
    }
}
