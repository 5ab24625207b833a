/*
 * Hosts one fragment handed over through a static slot: callers store it with setFragment and then
 * start this activity, whose initUI adds it to the container. It also passes activity results to
 * the login manager and refreshes the home widgets each time it pauses.
 */
package com.sydanor.app.ui.base

import android.appwidget.AppWidgetManager
import android.content.Intent

import androidx.fragment.app.Fragment

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.facebookLogin.FaceBookLoginManager
import com.sydanor.app.ui.appWidget.device.QuickControlAppWidget
import com.sydanor.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.sydanor.app.ui.appWidget.scene.SceneQuickControlAppWidget

/**
 * 描述：有Fragment跳转作用
 */
@LayoutId(R.layout.activity_jump)
class BaseWebviewActivity : BaseActivity() {

    var fragmentClass: Class<out Fragment>? = null

    override fun initUI() {
        super.initUI()
        // After recreation the fragment manager restores the tagged fragment by itself, so nothing
        // is added here.
        if (instanceState != null) {
            supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        } else {
            JUMP_FRAGMENT?.run {
                this@BaseWebviewActivity.fragmentClass = this.javaClass
                supportFragmentManager.beginTransaction().add(R.id.fragment_con, this,
                    FRAGMENT_TAG).commit()
            }
            // Clearing the slot means that a later launch without a new setFragment call adds
            // nothing.
            JUMP_FRAGMENT = null
        }
    }

    companion object {
        /**
         * Holds a Fragment instance from setFragment until the next fresh initUI.
         */
        private var JUMP_FRAGMENT: Fragment? = null

        @Synchronized
        fun setFragment(fragment: Fragment) {
            JUMP_FRAGMENT = fragment
        }

        private const val FRAGMENT_TAG = "jump_fragment_tag"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The login manager sees the result before the base class handles it.
        FaceBookLoginManager.getInstance().setOnActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // The same steps run for the device, group and scene widget types: an update call on each,
        // with each one followed by a broadcast whose action is "refresh".
        this@BaseWebviewActivity?.run{
            //1.请求更新全部应用程序Widget
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val appWidget = QuickControlAppWidget()
            appWidget.updateAppWidget(this, appWidgetManager, 0, true)

            val intent = Intent()
            intent.action = "refresh"
            sendBroadcast(intent)
            //2.请求更新全部应用程序Widget
            val appWidgetManager2 = AppWidgetManager.getInstance(this)
            val appWidget2 = GroupQuickControlAppWidget()
            appWidget2.updateAppWidget(this, appWidgetManager2, 0, true)

            val intent2 = Intent()
            intent2.action = "refresh"
            sendBroadcast(intent2)

            //3.请求更新全部应用程序Widget
            val appWidgetManager3 = AppWidgetManager.getInstance(this)
            val appWidget3 = SceneQuickControlAppWidget()
            appWidget3.updateAppWidget(this, appWidgetManager3, 0, true)

            val intent3 = Intent()
            intent3.action = "refresh"
            sendBroadcast(intent3)
        }
    }

}
