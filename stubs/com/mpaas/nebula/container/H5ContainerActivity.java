// Stand-in for the unserved mPaaS container screen: a plain Activity for one mini-program page. It shows the
// title bar from the custom view provider, the option menu from TinyOptionMenuViewProvider and the page's
// app id and query, with the loading view from MPTinyHelper over it until the app is found installed (it
// shows its error state otherwise). Keys go to the MPH5OnKeyDownProvider first. Needs a manifest entry.
package com.mpaas.nebula.container;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.alipay.mobile.nebula.appcenter.model.AppInfo;
import com.alipay.mobile.nebula.provider.H5ViewProvider;
import com.alipay.mobile.nebula.provider.MPH5OnKeyDownProvider;
import com.alipay.mobile.nebula.provider.TinyOptionMenuViewProvider;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebula.view.AbsTitleView;
import com.alipay.mobile.nebula.view.H5TitleView;
import com.mpaas.nebula.adapter.api.MPNebula;
import com.mpaas.nebula.adapter.api.MPTinyBaseIntermediateLoadingView;
import com.mpaas.nebula.adapter.api.MPTinyHelper;

public class H5ContainerActivity extends ComponentActivity {
    public static final String EXTRA_PAGE_ID = "h5PageId";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_PARAMS = "params";
    private static final String TAG = "H5ContainerActivity";

    private H5ContainerPage page;
    private H5TitleView titleView;

    public H5ContainerPage getPage() {
        return page;
    }

    public H5TitleView getTitleView() {
        return titleView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = H5ContainerPage.find(getIntent().getIntExtra(EXTRA_PAGE_ID, -1));
        if (page == null) {
            page = H5ContainerPage.create(getIntent().getStringExtra(EXTRA_APP_ID),
                    getIntent().getBundleExtra(EXTRA_PARAMS));
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout titleArea = new FrameLayout(this);
        H5ViewProvider viewProvider = MPNebula.getCustomViewProvider();
        titleView = viewProvider != null ? viewProvider.createTitleView(this) : null;
        if (titleView != null) {
            if (titleView instanceof AbsTitleView) {
                ((AbsTitleView) titleView).setH5Page(page);
            }
            View bar = titleView.getContentView();
            if (bar.getParent() instanceof ViewGroup) {
                ((ViewGroup) bar.getParent()).removeView(bar);
            }
            titleArea.addView(bar);
        }
        TinyOptionMenuViewProvider menuProvider = H5Utils.getProvider(TinyOptionMenuViewProvider.class.getName());
        if (menuProvider != null) {
            View menu = menuProvider.createOptionMenuView(this);
            if (menu != null) {
                titleArea.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            }
        }
        root.addView(titleArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(this);
        // This stub shows the app id and the start query as plain text where the mPaaS container
        // shows the mini program's own web page.
        TextView pageText = new TextView(this);
        pageText.setText(page.getAppId() + "\n" + page.getParams().getString("query", ""));
        content.addView(pageText);
        showLoadingView(content);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        page.attach(this);
    }

    private void showLoadingView(FrameLayout content) {
        Class<? extends MPTinyBaseIntermediateLoadingView> viewClass = MPTinyHelper.getInstance().getLoadingViewClass();
        if (viewClass == null) {
            return;
        }
        MPTinyBaseIntermediateLoadingView loadingView;
        try {
            loadingView = viewClass.getConstructor(android.content.Context.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot make loading view " + viewClass.getName(), e);
            return;
        }
        loadingView.setLoadingActivity(this);
        content.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        AppInfo app = NebulaAppCenter.get().getAppInfo(page.getAppId());
        if (app == null) {
            loadingView.onError();
            return;
        }
        loadingView.initView(app);
        content.post(() -> content.removeView(loadingView));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MPH5OnKeyDownProvider keys = H5Utils.getProvider(MPH5OnKeyDownProvider.class.getName());
        if (keys != null && keys.needIntercept(page, keyCode, event)) {
            keys.onKeyDown(page, keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (page != null) {
            page.release();
        }
    }
}
