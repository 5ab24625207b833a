// Stand-in for the unserved mPaaS Nebula adapter (com.mpaas.nebula.adapter.api): result of MPNebula.installApp;
// onAppHasInstalled on success, onResult(false, false) when there is no downloaded package to install.
package com.mpaas.nebula.adapter.api;

public class MpaasNebulaInstallCallback {
    public void onAppHasInstalled(String appId, String version) {
    }

    public void onResult(boolean success, boolean isPatch) {
    }
}
