// Stand-in for the unserved mPaaS Nebula adapter (com.mpaas.nebula.adapter.api): the loading view the
// container screen shows while a mini program starts (initView for an installed app, onError otherwise).
package com.mpaas.nebula.adapter.api;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.alipay.mobile.nebula.appcenter.model.AppInfo;

public abstract class MPTinyBaseIntermediateLoadingView extends FrameLayout {
    private Activity loadingActivity;

    public MPTinyBaseIntermediateLoadingView(Context context) {
        super(context);
    }

    /** The container screen this view is shown on. */
    public Activity getLoadingActivity() {
        return loadingActivity;
    }

    public void setLoadingActivity(Activity activity) {
        loadingActivity = activity;
    }

    public abstract void initView(AppInfo info);

    public abstract void update(AppInfo info);

    public abstract void onError();
}
