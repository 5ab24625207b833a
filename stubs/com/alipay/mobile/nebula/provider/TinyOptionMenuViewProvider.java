// Stand-in for the unserved mPaaS Nebula providers (com.alipay.mobile.nebula.provider): makes the view the
// container shows at the top right of a mini-program screen (the capsule menu).
package com.alipay.mobile.nebula.provider;

import android.content.Context;
import android.view.View;

public interface TinyOptionMenuViewProvider {
    View createOptionMenuView(Context context);
}
