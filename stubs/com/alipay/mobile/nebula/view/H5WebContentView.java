// Stand-in for the unserved mPaaS Nebula views (com.alipay.mobile.nebula.view): the type H5ViewProvider
// returns for a custom web content view; the app returns none.
package com.alipay.mobile.nebula.view;

public interface H5WebContentView {
}
