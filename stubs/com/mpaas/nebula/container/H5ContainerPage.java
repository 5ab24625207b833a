// Stand-in for the unserved mPaaS container's page: one running mini program (app id + start parameters).
// It loads the registered plug-ins, delivers the mini program's calls to them and hands their answers back,
// and keeps what native code sends to the mini program. callNative(...) is the public entry through which
// a mini program's call arrives ("as the mini program would"); getTop() is the page on top.
package com.mpaas.nebula.container;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5CallBack;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Plugin;
import com.alipay.mobile.nebula.view.AbsTitleView;
import com.mpaas.nebula.adapter.api.MPNebula;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class H5ContainerPage implements H5Page {
    private static final String TAG = "H5ContainerPage";
    private static final List<H5ContainerPage> pages = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger();

    /** The answer of a call: the result a plug-in sent, or an error. */
    public interface AnswerListener {
        void onAnswer(JSONObject result, String error);
    }

    /** Gets every message native code sends to the mini program. */
    public interface WebListener {
        void onMessage(String action, JSONObject data, H5CallBack callback);
    }

    private static final class LoadedPlugin {
        final H5Plugin plugin;
        final H5EventFilter filter = new H5EventFilter();
        final MPNebula.PluginRegistration registration;

        LoadedPlugin(H5Plugin plugin, MPNebula.PluginRegistration registration) {
            this.plugin = plugin;
            this.registration = registration;
        }

        boolean takes(String action) {
            return registration.actions.contains(action) && filter.hasAction(action);
        }
    }

    private final int id;
    private final String appId;
    private final Bundle params;
    private final List<LoadedPlugin> plugins = new ArrayList<>();
    private boolean pluginsLoaded;
    private boolean released;
    private WeakReference<Activity> screen = new WeakReference<>(null);
    private final List<JSONObject> messagesToWeb = new CopyOnWriteArrayList<>();
    private volatile WebListener webListener;

    private final H5Bridge bridge = (action, data, callback) -> {
        JSONObject message = new JSONObject();
        message.put("action", action);
        message.put("data", data);
        messagesToWeb.add(message);
        WebListener listener = webListener;
        if (listener != null) {
            listener.onMessage(action, data, callback);
        }
    };

    private H5ContainerPage(String appId, Bundle params) {
        this.id = ids.incrementAndGet();
        this.appId = appId;
        this.params = params != null ? params : new Bundle();
    }

    /** A new page for appId, now the top page. */
    public static H5ContainerPage create(String appId, Bundle params) {
        H5ContainerPage page = new H5ContainerPage(appId, params);
        pages.add(page);
        return page;
    }

    /** The page started last and not yet closed, or null. */
    public static H5ContainerPage getTop() {
        int n = pages.size();
        return n == 0 ? null : pages.get(n - 1);
    }

    static H5ContainerPage find(int id) {
        for (H5ContainerPage page : pages) {
            if (page.id == id) {
                return page;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    /** The parameters the app was started with (for a device panel, "query"). */
    public Bundle getParams() {
        return params;
    }

    /** The container screen showing this page, or null. */
    public Activity getScreen() {
        return screen.get();
    }

    @Override
    public com.alipay.mobile.nebula.view.H5TitleView getH5TitleBar() {
        Activity activity = screen.get();
        return activity instanceof H5ContainerActivity ? ((H5ContainerActivity) activity).getTitleView() : null;
    }

    /** Called by the container screen once it is created; the plug-ins are loaded with it on top. */
    void attach(Activity activity) {
        screen = new WeakReference<>(activity);
        loadPlugins();
    }

    /** Loads one instance of each registered plug-in for this page (onPrepare, then onInitialize). */
    private synchronized void loadPlugins() {
        if (pluginsLoaded || released) {
            return;
        }
        pluginsLoaded = true;
        for (MPNebula.PluginRegistration registration : MPNebula.getRegisteredPlugins()) {
            H5Plugin plugin;
            try {
                plugin = (H5Plugin) Class.forName(registration.className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "cannot load plug-in " + registration.className, e);
                continue;
            }
            LoadedPlugin loaded = new LoadedPlugin(plugin, registration);
            plugin.onPrepare(loaded.filter);
            plugins.add(loaded);
        }
        for (LoadedPlugin loaded : plugins) {
            loaded.plugin.onInitialize(this);
        }
    }

    /**
     * A call from the mini program: the plug-ins that registered and declared the action get it (first
     * interceptEvent, then handleEvent, until one takes it); an action nobody takes is answered with an
     * error. The listener gets the answer, on the thread that sends it. Returns whether a plug-in took it.
     */
    public boolean callNative(String action, JSONObject param, AnswerListener listener) {
        H5Event event = new H5Event(action, param, this);
        BridgeContext context = new BridgeContext(listener);
        List<LoadedPlugin> takers = new ArrayList<>();
        synchronized (this) {
            if (!released) {
                loadPlugins();
                for (LoadedPlugin loaded : plugins) {
                    if (loaded.takes(action)) {
                        takers.add(loaded);
                    }
                }
            }
        }
        for (LoadedPlugin loaded : takers) {
            if (loaded.plugin.interceptEvent(event, context)) {
                return true;
            }
        }
        for (LoadedPlugin loaded : takers) {
            if (loaded.plugin.handleEvent(event, context)) {
                return true;
            }
        }
        context.sendError(event, released ? "page closed" : "no plug-in handles " + action);
        return false;
    }

    /**
     * The same call, for plug-ins that answer before returning: the result they sent, {"error": …} for an
     * error, or null when no answer came during the call.
     */
    public JSONObject callNative(String action, JSONObject param) {
        JSONObject[] answer = new JSONObject[1];
        callNative(action, param, (result, error) -> {
            if (error != null) {
                JSONObject e = new JSONObject();
                e.put("error", error);
                answer[0] = e;
            } else {
                answer[0] = result;
            }
        });
        return answer[0];
    }

    /** Everything native code sent to the mini program so far, as {"action", "data"}. */
    public List<JSONObject> getMessagesToWeb() {
        return new ArrayList<>(messagesToWeb);
    }

    public void setWebListener(WebListener listener) {
        webListener = listener;
    }

    @Override
    public H5Bridge getBridge() {
        return bridge;
    }

    /** Page events: back and close end the page's screen; any other event goes to the plug-ins. */
    @Override
    public void sendEvent(String action, JSONObject param) {
        if (AbsTitleView.EVENT_BACK.equals(action) || AbsTitleView.EVENT_CLOSE.equals(action)) {
            Activity activity = screen.get();
            if (activity != null) {
                activity.finish();
            } else {
                release();
            }
            return;
        }
        callNative(action, param, null);
    }

    /** Ends the page: its plug-ins are released and it is no longer the top page. */
    void release() {
        List<LoadedPlugin> loaded;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            loaded = new ArrayList<>(plugins);
            plugins.clear();
        }
        pages.remove(this);
        for (LoadedPlugin p : loaded) {
            p.plugin.onRelease();
        }
    }

    private static final class BridgeContext implements H5BridgeContext {
        private final AnswerListener listener;
        private boolean answered;

        BridgeContext(AnswerListener listener) {
            this.listener = listener;
        }

        private synchronized boolean answer() {
            if (answered) {
                return false;
            }
            answered = true;
            return true;
        }

        @Override
        public boolean sendBridgeResult(JSONObject result) {
            if (!answer()) {
                return false;
            }
            if (listener != null) {
                listener.onAnswer(result, null);
            }
            return true;
        }

        @Override
        public boolean sendError(H5Event event, String error) {
            if (!answer()) {
                return false;
            }
            if (listener != null) {
                listener.onAnswer(null, error);
            }
            return true;
        }
    }
}
