/*
 * Hosts the link-started sign-in screen: it sets up MMKV storage, the RxHttp client and the toast
 * utilities (bottom gravity), then adds AmazonAuthFragment into the fragment_con container.
 */
package com.sydanor.app.ui.page.thirdverify.amazon

import android.os.Bundle
import android.view.Gravity

import app.sydanor.app.R
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseActivity
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonAuthFragment
import com.hjq.toast.ToastUtils
import com.tencent.mmkv.MMKV

@LayoutId(R.layout.activity_amazon_auth_deep_link)
class AmazonAuthDeepLinkActivity:BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs before the fragment is added, so the fragment's requests and toasts have
        // storage, HTTP and toasts ready.
        MMKV.initialize(this)
        AppInit.initRxHttp()
        ToastUtils.init(application)
        ToastUtils.setGravity(Gravity.BOTTOM)
        supportFragmentManager.beginTransaction().
        add(R.id.fragment_con, AmazonAuthFragment()).commit()
    }

}
