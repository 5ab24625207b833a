// Stand-in for the unserved mPaaS Nebula providers (com.alipay.mobile.nebula.provider): custom views for the
// container screen (MPNebula.setCustomViewProvider); null means the container's own (none, in the stand-in).
package com.alipay.mobile.nebula.provider;

import android.content.Context;
import android.view.ViewGroup;

import com.alipay.mobile.nebula.view.H5NavMenuView;
import com.alipay.mobile.nebula.view.H5PullHeaderView;
import com.alipay.mobile.nebula.view.H5TitleView;
import com.alipay.mobile.nebula.view.H5WebContentView;

public interface H5ViewProvider {
    H5NavMenuView createNavMenu();

    H5PullHeaderView createPullHeaderView(Context context, ViewGroup parent);

    H5TitleView createTitleView(Context context);

    H5WebContentView createWebContentView(Context context);
}
