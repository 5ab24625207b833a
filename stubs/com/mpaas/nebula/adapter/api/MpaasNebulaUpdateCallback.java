// Stand-in for the unserved mPaaS Nebula adapter (com.mpaas.nebula.adapter.api): result of MPNebula.updateAllApp.
package com.mpaas.nebula.adapter.api;

public class MpaasNebulaUpdateCallback {
    public void onResult(boolean success, boolean isLimit) {
    }
}
