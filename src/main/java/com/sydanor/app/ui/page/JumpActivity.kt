/*
 * Shows one fragment that a caller hands over through setFragment before starting this activity.
 * It adds that fragment to the container on first creation, then clears the static slot so each
 * handed-over fragment is used once. Activity results go to the Facebook login manager before the
 * base class sees them. Each time the activity pauses, it updates the device, group and scene
 * quick-control widgets that have at least one placed instance, and it sends a "refresh" broadcast
 * for each of the three.
 */
package com.sydanor.app.ui.page

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent

import androidx.fragment.app.Fragment

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.facebookLogin.FaceBookLoginManager
import com.sydanor.app.ui.appWidget.device.QuickControlAppWidget
import com.sydanor.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.sydanor.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.sydanor.app.ui.base.BaseActivity

@LayoutId(R.layout.activity_jump)
class JumpActivity : BaseActivity() {
    /**
     * Holds the class name of the hosted fragment. It is assigned only when a fragment was
     * waiting, so reading it in any other case throws UninitializedPropertyAccessException.
     */
    lateinit var activityTag: String

    override fun initUI() {
        super.initUI()
        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment under the same tag, and adding it again would stack a second copy.
        if (instanceState == null) {
            val fragment: Fragment? = JUMP_FRAGMENT
            if (fragment != null) {
                val fragmentTag = fragment.javaClass.name
                activityTag = fragmentTag
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_con, fragment, "jump_fragment_tag")
                    .commit()
            }
            // Cleared even when nothing was set, so a later launch never reuses this fragment
            // instance.
            JUMP_FRAGMENT = null
        } else {
            supportFragmentManager.findFragmentByTag("jump_fragment_tag")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The login manager gets the result before the base class handles it.
        FaceBookLoginManager.getInstance().setOnActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        val appWidgetManager = AppWidgetManager.getInstance(this);
        val quickWidgetProvider = QuickControlAppWidget()
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(this, QuickControlAppWidget::class.java))
        // The widget update is skipped when no instance of that widget is on the home screen.
        if (ids.isNotEmpty()) {
            quickWidgetProvider.updateAppWidget(this, appWidgetManager, 0, true)
        }
        // Sent on every pause, whether or not any widget exists; only the action is set, so every
        // receiver registered for "refresh" gets it.
        val updateIntent = Intent();
        updateIntent.action = "refresh"
        sendBroadcast(updateIntent)

        val appWidgetManager2 = AppWidgetManager.getInstance(this);
        val quickWidgetProvider2 = GroupQuickControlAppWidget()
        val ids2 = appWidgetManager.getAppWidgetIds(ComponentName(this, GroupQuickControlAppWidget::class.java))
        if (ids2.isNotEmpty()) {
            quickWidgetProvider2.updateAppWidget(this, appWidgetManager2, 0, true)
        }
        val updateIntent2 = Intent()
        updateIntent2.action = "refresh"
        sendBroadcast(updateIntent2)

        val appWidgetManager3 = AppWidgetManager.getInstance(this)
        val quickWidgetProvider3 = SceneQuickControlAppWidget()
        val ids3 = appWidgetManager.getAppWidgetIds(ComponentName(this, SceneQuickControlAppWidget::class.java))
        if (ids3.isNotEmpty()) {
            quickWidgetProvider3.updateAppWidget(this, appWidgetManager3, 0, true)
        }
        val updateIntent3 = Intent()
        updateIntent3.action = "refresh"
        sendBroadcast(updateIntent3)
    }

    companion object {
        /**
         * Filled by setFragment, then read and cleared by the next initUI of a freshly created
         * activity.
         */
        private var JUMP_FRAGMENT: Fragment? = null

        @Synchronized
        fun setFragment(fragment: Fragment) {
            JUMP_FRAGMENT = fragment
        }
    }
}
