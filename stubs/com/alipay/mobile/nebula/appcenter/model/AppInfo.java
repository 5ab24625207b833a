// Stand-in for the unserved mPaaS Nebula app centre (com.alipay.mobile.nebula.appcenter): one mini-program
// package as the stand-in's app record keeps it.
package com.alipay.mobile.nebula.appcenter.model;

public class AppInfo {
    public String app_id;
    public String version;
    public String appName;
    /** The package file the app was installed from. */
    public String packageFile;

    public AppInfo(String appId, String version, String appName, String packageFile) {
        this.app_id = appId;
        this.version = version;
        this.appName = appName;
        this.packageFile = packageFile;
    }

    @Override
    public String toString() {
        return "AppInfo{" + app_id + " " + version + "}";
    }
}
