// Stand-in for the unserved mPaaS Nebula views (com.alipay.mobile.nebula.view): the title-bar base the app
// subclasses; its invoke* members send the bar's back, home and close taps to the page it is shown on.
package com.alipay.mobile.nebula.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.alipay.mobile.h5container.api.H5Page;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AbsTitleView implements H5TitleView {
    /** Page event: back from the title bar. */
    public static final String EVENT_BACK = "h5ToolbarBack";
    /** Page event: home from the title bar. */
    public static final String EVENT_HOME = "h5ToolbarHome";
    /** Page event: close the page. */
    public static final String EVENT_CLOSE = "h5PageClose";

    /** One entry of the title bar's option menu. */
    public static class MenuData {
        public String name;
        public String icon;
    }

    private WeakReference<H5Page> page;

    /** Called by the container when it shows this bar on a page. */
    public void setH5Page(H5Page h5Page) {
        page = new WeakReference<>(h5Page);
    }

    private void sendToPage(String event) {
        H5Page p = page != null ? page.get() : null;
        if (p != null) {
            p.sendEvent(event, null);
        }
    }

    protected void invokePageBackEvent() {
        sendToPage(EVENT_BACK);
    }

    protected void invokeHomeClickEvent() {
        sendToPage(EVENT_HOME);
    }

    protected void invokePageCloseEvent() {
        sendToPage(EVENT_CLOSE);
    }

    /** Redraws the bar after its colours changed. */
    protected void notifyTitleBarChanged() {
        View v = getContentView();
        if (v != null) {
            v.invalidate();
        }
    }

    public abstract int getBackgroundColor();

    public abstract void setBackgroundAlphaValue(int alpha);

    public abstract void setBackgroundColor(int color);

    public abstract void setSubTitle(String subTitle);

    public abstract TextView getMainTitleView();

    public abstract TextView getSubTitleView();

    public abstract void resetTitle();

    public abstract void showBackButton(boolean show);

    public abstract void showBackHome(boolean show);

    public abstract void showCloseButton(boolean show);

    public abstract void showTitleLoading(boolean show);

    public abstract void showOptionMenu(boolean show);

    public abstract View getOptionMenuContainer(int which);

    public abstract View getPopAnchor();

    public abstract void setTitleImage(Bitmap bitmap);

    public abstract void setOptionMenu(boolean reset, boolean override, boolean isTinyApp, List<MenuData> menus);
}
