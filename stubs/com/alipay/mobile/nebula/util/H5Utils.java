// Stand-in for the unserved mPaaS Nebula utilities (com.alipay.mobile.nebula.util): the container's provider
// table, keyed by the provider interface's class name. H5AppProvider answers from the stand-in's app record
// unless the app sets its own.
package com.alipay.mobile.nebula.util;

import com.alipay.mobile.nebula.provider.H5AppProvider;
import com.mpaas.nebula.container.NebulaAppCenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class H5Utils {
    private static final Map<String, Object> providers = new ConcurrentHashMap<>();

    private H5Utils() {
    }

    public static void setProvider(String name, Object provider) {
        if (provider == null) {
            providers.remove(name);
        } else {
            providers.put(name, provider);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getProvider(String name) {
        Object provider = providers.get(name);
        if (provider == null && H5AppProvider.class.getName().equals(name)) {
            provider = NebulaAppCenter.get();
        }
        return (T) provider;
    }
}
