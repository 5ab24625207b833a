// Stand-in for the unserved mPaaS Nebula container (com.mpaas.nebula.adapter.api.MPNebula): keeps the
// registered plug-ins and the custom view provider, keeps the app record (install, download, update,
// delete) through NebulaAppCenter, and opens the container screen (H5ContainerActivity) for startApp.
// Callbacks are answered on the calling thread.
package com.mpaas.nebula.adapter.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alipay.mobile.framework.quinoxless.QuinoxlessFramework;
import com.alipay.mobile.nebula.appcenter.download.H5DownloadRequest;
import com.alipay.mobile.nebula.appcenter.model.AppInfo;
import com.alipay.mobile.nebula.provider.H5ViewProvider;
import com.mpaas.nebula.container.H5ContainerActivity;
import com.mpaas.nebula.container.H5ContainerPage;
import com.mpaas.nebula.container.NebulaAppCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MPNebula {
    /** One registerH5Plugin call: the plug-in class and the actions the container routes to it. */
    public static final class PluginRegistration {
        public final String className;
        public final String bundleName;
        public final String scope;
        public final Set<String> actions;

        PluginRegistration(String className, String bundleName, String scope, String[] actions) {
            this.className = className;
            this.bundleName = bundleName;
            this.scope = scope;
            this.actions = Collections.unmodifiableSet(
                    new LinkedHashSet<>(actions != null ? Arrays.asList(actions) : Collections.emptyList()));
        }
    }

    public static final int ERROR_NO_PACKAGE = 404;

    private static final List<PluginRegistration> plugins = new ArrayList<>();
    private static volatile H5ViewProvider customViewProvider;

    private MPNebula() {
    }

    public static void registerH5Plugin(String className, String bundleName, String scope, String[] actions) {
        synchronized (plugins) {
            for (int i = 0; i < plugins.size(); i++) {
                if (plugins.get(i).className.equals(className)) {
                    plugins.remove(i);
                    break;
                }
            }
            plugins.add(new PluginRegistration(className, bundleName, scope, actions));
        }
    }

    public static List<PluginRegistration> getRegisteredPlugins() {
        synchronized (plugins) {
            return new ArrayList<>(plugins);
        }
    }

    public static void setCustomViewProvider(H5ViewProvider provider) {
        customViewProvider = provider;
    }

    public static H5ViewProvider getCustomViewProvider() {
        return customViewProvider;
    }

    /** Installs the preset packages (the preset list file is not read: the infos carry what it holds). */
    public static void loadOfflineNebula(String presetJson, MPNebulaOfflineInfo... infos) {
        for (MPNebulaOfflineInfo info : infos) {
            NebulaAppCenter.get().addPackage(new AppInfo(info.appId, info.version, null, info.offlineFileName));
            NebulaAppCenter.get().install(info.appId);
        }
    }

    /** Signature checking of packages with the given public key; a blank key leaves it off. */
    public static void enableAppVerification(String publicKey) {
        NebulaAppCenter.get().setVerificationKey(publicKey);
    }

    /**
     * Refreshes the start information of all apps. The package list is local, so it succeeds once the
     * container is initialised; there is no request limit here.
     */
    public static void updateAllApp(MpaasNebulaUpdateCallback callback, boolean force) {
        boolean success = QuinoxlessFramework.initSuccess();
        if (callback != null) {
            callback.onResult(success, false);
        }
    }

    public static void downloadApp(String appId, MpaasNebulaDownloadCallback callback) {
        AppInfo pkg = NebulaAppCenter.get().download(appId);
        H5DownloadRequest request = new H5DownloadRequest(appId, pkg != null ? pkg.version : null);
        if (callback == null) {
            return;
        }
        if (pkg == null) {
            callback.onFailed(request, ERROR_NO_PACKAGE, "no package for app " + appId);
        } else {
            callback.onProgress(request, 100);
            callback.onFinish(request, pkg.packageFile);
        }
    }

    public static void installApp(String appId, MpaasNebulaInstallCallback callback) {
        AppInfo installed = NebulaAppCenter.get().install(appId);
        if (callback == null) {
            return;
        }
        if (installed != null) {
            callback.onAppHasInstalled(appId, installed.version);
        } else {
            callback.onResult(false, false);
        }
    }

    /** Removes the record of an installed app of that version; false when there is none. */
    public static boolean deleteAppInfo(String appId, String version) {
        return NebulaAppCenter.get().delete(appId, version);
    }

    /**
     * Starts a mini program: creates its page (which becomes the top page and receives calls at once) and
     * opens the container screen for it.
     */
    public static void startApp(String appId, Bundle params) {
        H5ContainerPage page = H5ContainerPage.create(appId, params);
        Context context = QuinoxlessFramework.getApplicationContext();
        context.startActivity(new Intent(context, H5ContainerActivity.class)
                .putExtra(H5ContainerActivity.EXTRA_PAGE_ID, page.getId())
                .putExtra(H5ContainerActivity.EXTRA_APP_ID, appId)
                .putExtra(H5ContainerActivity.EXTRA_PARAMS, params)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
