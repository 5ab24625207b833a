// Stand-in for the unserved mPaaS Nebula views (com.alipay.mobile.nebula.view): a mini-program title bar
// that the stand-in container puts at the top of its screen.
package com.alipay.mobile.nebula.view;

import android.view.View;

public interface H5TitleView {
    View getContentView();

    String getTitle();

    void setTitle(String title);
}
