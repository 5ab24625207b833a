// Stand-in for the unserved GeckoView (org.mozilla.geckoview), which this app uses only in its
// WebRTC call page: a session that loads a URI in Android's WebView and reports to the delegates
// set on it: page start, progress and stop, location and history changes, load requests (which a
// DENY answer blocks), load errors, and the camera/microphone and location permission requests of
// the page. The WebView opens new windows in place, so onNewSession is not asked.
package org.mozilla.geckoview;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private static final String TAG = "GeckoSession";

    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private final PanZoomController panZoomController = new PanZoomController();
    private ProgressDelegate progressDelegate;
    private NavigationDelegate navigationDelegate;
    private PermissionDelegate permissionDelegate;
    private GeckoRuntime runtime;
    private WebView webView;
    private String pendingUri;
    private String currentUri;
    private boolean pageError;

    public interface ProgressDelegate {
        class SecurityInformation {
            public final boolean isSecure;
            public final String origin;

            SecurityInformation(boolean isSecure, String origin) {
                this.isSecure = isSecure;
                this.origin = origin;
            }
        }

        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }

        default void onProgressChange(GeckoSession session, int progress) {
        }

        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {
        }

        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {
        }
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;
            public final boolean isRedirect;
            public final boolean hasUserGesture;

            LoadRequest(String uri, boolean isRedirect, boolean hasUserGesture) {
                this.uri = uri;
                this.isRedirect = isRedirect;
                this.hasUserGesture = hasUserGesture;
            }

            @Override
            public String toString() {
                return "LoadRequest{uri=" + uri + ", isRedirect=" + isRedirect + ", hasUserGesture=" + hasUserGesture + "}";
            }
        }

        default void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms) {
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {
        }

        /** null or ALLOW lets the load go on, DENY blocks it. */
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        /** A result holding a URI loads that URI (an error page) in place of the failed one. */
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }
    }

    public interface PermissionDelegate {
        class ContentPermission {
            public static final int PERMISSION_GEOLOCATION = 0;
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final String uri;
            public final int permission;

            ContentPermission(String uri, int permission) {
                this.uri = uri;
                this.permission = permission;
            }
        }

        class MediaSource {
            public static final int TYPE_VIDEO = 0;
            public static final int TYPE_AUDIO = 1;

            public final String id;
            public final int type;

            MediaSource(String id, int type) {
                this.id = id;
                this.type = type;
            }
        }

        interface Callback {
            void grant();

            void reject();
        }

        interface MediaCallback {
            /** Grants the given sources; a null one is not granted. */
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            callback.reject();
        }

        /** A result holding VALUE_ALLOW grants the permission; anything else refuses it. */
        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            return null;
        }

        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                              MediaSource[] audio, MediaCallback callback) {
            callback.reject();
        }
    }

    /** The session's history: its URIs, oldest first, and the index of the current one. */
    public static class SessionState {
        public final List<String> uris;
        public final int index;

        SessionState(List<String> uris, int index) {
            this.uris = uris;
            this.index = index;
        }
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    /** Ties the session to [runtime], whose settings its WebView takes. */
    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    /** Loads [uri]; before the session is shown in a GeckoView the load waits for it. */
    public void loadUri(String uri) {
        if (webView == null) {
            pendingUri = uri;
        } else {
            webView.loadUrl(uri);
        }
    }

    public void goBack() {
        if (webView != null && webView.canGoBack()) webView.goBack();
    }

    /** Stops the page and frees its WebView. */
    public void close() {
        final WebView closing = webView;
        if (closing == null) return;
        webView = null;
        closing.stopLoading();
        if (closing.getParent() instanceof ViewGroup) ((ViewGroup) closing.getParent()).removeView(closing);
        // close() may be called from inside one of the WebView's own callbacks, so it is destroyed afterwards
        new Handler(Looper.getMainLooper()).post(closing::destroy);
    }

    /** The WebView that GeckoView shows; made on first use. */
    WebView createWebView(Context context) {
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
            return webView;
        }
        GeckoRuntimeSettings rs = runtime != null ? runtime.settings : new GeckoRuntimeSettings();
        WebView view = new WebView(context);
        WebSettings ws = view.getSettings();
        ws.setJavaScriptEnabled(rs.javaScriptEnabled && settings.getAllowJavascript());
        ws.setDomStorageEnabled(true);
        // a call page plays the remote stream without waiting for a tap
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setGeolocationEnabled(true);
        ws.setMixedContentMode(rs.allowInsecureConnections == GeckoRuntimeSettings.ALLOW_ALL
                ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setSupportZoom(rs.doubleTapZoomingEnabled || rs.forceUserScalableEnabled);
        ws.setBuiltInZoomControls(rs.forceUserScalableEnabled);
        ws.setDisplayZoomControls(false);
        ws.setSaveFormData(rs.loginAutofillEnabled);
        view.setOnLongClickListener(v -> !panZoomController.isLongpressEnabled());
        view.setWebViewClient(new Client());
        view.setWebChromeClient(new ChromeClient());
        webView = view;
        if (pendingUri != null) {
            String uri = pendingUri;
            pendingUri = null;
            view.loadUrl(uri);
        }
        return view;
    }

    private boolean debugLogging() {
        return runtime != null && runtime.settings.debugLogging;
    }

    private static String withoutFragment(String uri) {
        int hash = uri.indexOf('#');
        return hash < 0 ? uri : uri.substring(0, hash);
    }

    private boolean denied(GeckoResult<AllowOrDeny> result) {
        return result != null && result.poll() == AllowOrDeny.DENY;
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            NavigationDelegate delegate = navigationDelegate;
            if (delegate == null) return false;
            NavigationDelegate.LoadRequest loadRequest = new NavigationDelegate.LoadRequest(request.getUrl().toString(), request.isRedirect(), request.hasGesture());
            // Real GeckoView waits for the GeckoResult that onLoadRequest or onSubframeLoadRequest
            // returns before it lets the load go on or stops it. This stub reads that result at
            // once with poll(), because WebView needs its answer before shouldOverrideUrlLoading
            // returns.
            return denied(request.isForMainFrame()
                    ? delegate.onLoadRequest(GeckoSession.this, loadRequest)
                    : delegate.onSubframeLoadRequest(GeckoSession.this, loadRequest));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageError = false;
            if (debugLogging()) Log.d(TAG, "page start " + url);
            if (progressDelegate != null) progressDelegate.onPageStart(GeckoSession.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (debugLogging()) Log.d(TAG, "page stop " + url + (pageError ? " (failed)" : ""));
            if (progressDelegate != null) {
                progressDelegate.onSecurityChange(GeckoSession.this,
                        new ProgressDelegate.SecurityInformation(url.startsWith("https:"), withoutFragment(url)));
                progressDelegate.onPageStop(GeckoSession.this, !pageError);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            NavigationDelegate delegate = navigationDelegate;
            // A move to another fragment of the same page never reaches shouldOverrideUrlLoading, so
            // it is offered as a load request here; it has already happened, so DENY cannot stop it.
            boolean sameDocument = currentUri != null && !url.equals(currentUri)
                    && withoutFragment(url).equals(withoutFragment(currentUri));
            currentUri = url;
            if (delegate != null) {
                if (sameDocument) delegate.onLoadRequest(GeckoSession.this, new NavigationDelegate.LoadRequest(url, false, false));
                // Real GeckoView passes the content permissions held for the new page here. This
                // stub always passes an empty list.
                delegate.onLocationChange(GeckoSession.this, url, new ArrayList<>());
                delegate.onCanGoBack(GeckoSession.this, view.canGoBack());
                delegate.onCanGoForward(GeckoSession.this, view.canGoForward());
            }
            if (progressDelegate != null) {
                WebBackForwardList history = view.copyBackForwardList();
                List<String> uris = new ArrayList<>();
                for (int i = 0; i < history.getSize(); i++) uris.add(history.getItemAtIndex(i).getUrl());
                progressDelegate.onSessionStateChange(GeckoSession.this, new SessionState(uris, history.getCurrentIndex()));
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            pageError = true;
            if (navigationDelegate == null) return;
            GeckoResult<String> errorPage = navigationDelegate.onLoadError(GeckoSession.this, request.getUrl().toString(),
                    new WebRequestError(error.getErrorCode(), String.valueOf(error.getDescription())));
            if (errorPage != null && errorPage.poll() != null) view.loadUrl(errorPage.poll());
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressDelegate != null) progressDelegate.onProgressChange(GeckoSession.this, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            if (runtime == null || !runtime.settings.consoleOutput) return false;
            Log.d(TAG, message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            GeckoResult<Integer> answer = permissionDelegate == null ? null
                    : permissionDelegate.onContentPermissionRequest(GeckoSession.this,
                    new PermissionDelegate.ContentPermission(origin, PermissionDelegate.ContentPermission.PERMISSION_GEOLOCATION));
            // As with load requests, the delegate's answer is read at once with poll(). Real
            // GeckoView waits for the result to complete instead.
            Integer value = answer == null ? null : answer.poll();
            callback.invoke(origin, value != null && value == PermissionDelegate.ContentPermission.VALUE_ALLOW, false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            boolean wantsVideo = false;
            boolean wantsAudio = false;
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) wantsVideo = true;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) wantsAudio = true;
            }
            PermissionDelegate delegate = permissionDelegate;
            if (delegate == null || (!wantsVideo && !wantsAudio)) {
                request.deny();
                return;
            }
            List<String> androidPermissions = new ArrayList<>();
            if (wantsVideo) androidPermissions.add(Manifest.permission.CAMERA);
            if (wantsAudio) androidPermissions.add(Manifest.permission.RECORD_AUDIO);
            // Real GeckoView offers one MediaSource for each camera or microphone it finds, each
            // with that device's own id. This stub offers at most one of each kind, with fixed
            // ids, and grants the WebView request by kind whichever source the delegate picks.
            final PermissionDelegate.MediaSource[] video = wantsVideo
                    ? new PermissionDelegate.MediaSource[]{new PermissionDelegate.MediaSource("camera", PermissionDelegate.MediaSource.TYPE_VIDEO)} : null;
            final PermissionDelegate.MediaSource[] audio = wantsAudio
                    ? new PermissionDelegate.MediaSource[]{new PermissionDelegate.MediaSource("microphone", PermissionDelegate.MediaSource.TYPE_AUDIO)} : null;
            delegate.onAndroidPermissionsRequest(GeckoSession.this, androidPermissions.toArray(new String[0]),
                    new PermissionDelegate.Callback() {
                        @Override
                        public void grant() {
                            delegate.onMediaPermissionRequest(GeckoSession.this, request.getOrigin().toString(), video, audio,
                                    new PermissionDelegate.MediaCallback() {
                                        @Override
                                        public void grant(PermissionDelegate.MediaSource videoSource, PermissionDelegate.MediaSource audioSource) {
                                            List<String> granted = new ArrayList<>();
                                            if (videoSource != null) granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                                            if (audioSource != null) granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                                            if (granted.isEmpty()) request.deny();
                                            else request.grant(granted.toArray(new String[0]));
                                        }

                                        @Override
                                        public void reject() {
                                            request.deny();
                                        }
                                    });
                        }

                        @Override
                        public void reject() {
                            request.deny();
                        }
                    });
        }
    }
}
