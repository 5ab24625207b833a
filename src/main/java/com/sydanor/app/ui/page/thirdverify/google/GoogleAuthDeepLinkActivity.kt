/*
 * Hosts the account-link screen: on creation it initializes MMKV storage and adds a
 * GoogleAuthFragment to the fragment_con container, and that fragment decides what result this
 * activity returns. onStart and onBackPressed only call the base class.
 */
package com.sydanor.app.ui.page.thirdverify.google

import android.os.Bundle
import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseActivity
import com.sydanor.app.ui.page.thirdverify.google.custom.GoogleAuthFragment
import com.tencent.mmkv.MMKV

@LayoutId(R.layout.activity_google_auth_deep_link)
class GoogleAuthDeepLinkActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MMKV.initialize(this)
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_con, GoogleAuthFragment())
            .commit()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
