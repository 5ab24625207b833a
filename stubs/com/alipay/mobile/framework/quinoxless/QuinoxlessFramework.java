// Stand-in for the unserved mPaaS framework start-up (com.alipay.mobile.framework.quinoxless): setup keeps
// the Application and the set-up callback; init marks the container ready and runs the callbacks.
package com.alipay.mobile.framework.quinoxless;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class QuinoxlessFramework {
    /** Run once the container is initialised. */
    public interface IInitCallback {
        void onPostInit();
    }

    private static Application application;
    private static volatile boolean initialized;
    private static final List<IInitCallback> callbacks = new ArrayList<>();

    private QuinoxlessFramework() {
    }

    public static void setup(Application app, IInitCallback callback) {
        application = app;
        boolean runNow;
        synchronized (callbacks) {
            runNow = initialized;
            if (!runNow && callback != null) {
                callbacks.add(callback);
            }
        }
        if (runNow && callback != null) {
            callback.onPostInit();
        }
    }

    public static void init() {
        if (application == null) {
            throw new IllegalStateException("QuinoxlessFramework.setup was not called");
        }
        List<IInitCallback> toRun;
        synchronized (callbacks) {
            if (initialized) {
                return;
            }
            initialized = true;
            toRun = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (IInitCallback c : toRun) {
            c.onPostInit();
        }
    }

    public static boolean initSuccess() {
        return initialized;
    }

    /** The Application given to setup; the container's context. */
    public static Context getApplicationContext() {
        if (application == null) {
            throw new IllegalStateException("QuinoxlessFramework.setup was not called");
        }
        return application;
    }
}
