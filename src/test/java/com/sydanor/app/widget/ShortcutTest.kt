package com.sydanor.app.widget

import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.mpaas.nebula.container.H5ContainerActivity
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.device.DeviceDetailsFragment
import com.sydanor.app.ui.page.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A device shortcut on the home screen: requested from the device's details with the model's icon, and opening the device. */
@RunWith(RobolectricTestRunner::class)
class ShortcutTest {

    @After
    fun logOut() {
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    @Test
    fun aDeviceShortcutIsRequestedWithItsIconAndOpensTheDevice() {
        val id = "%016x".format(System.nanoTime())
        val main = AppDriver.startLoggedIn {
            runBlocking { Repository.globalRepository.toAddBindDevice(id, "key-$id", "1002", "1.0.0", JSONObject()).await() }
        }
        // the device's row on the main screen opens its panel
        assertTrue(AppDriver.idleUntil { AppDriver.windows().any { w -> AppDriver.visibleTexts(w).contains("Wi-Fi Plug") } })
        val name = AppDriver.windows().asReversed().firstNotNullOf { w -> findText(w, "Wi-Fi Plug") }
        // a row's card sits beside its name
        (name.parent as View).findViewById<View>(R.id.card_con).performClick()
        val panel = AppDriver.nextActivity() as H5ContainerActivity
        // the panel's title bar: edit opens the device's details
        panel.findViewById<View>(R.id.options1).performClick()
        val jump = AppDriver.nextActivity() as JumpActivity
        val details = jump.supportFragmentManager.fragments.filterIsInstance<DeviceDetailsFragment>().single()
        details.requireView().findViewById<View>(R.id.rl_shortcut).performClick()
        AppDriver.findInWindows<View>(R.id.temple_right_btn)!!.performClick()

        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
        assertTrue(AppDriver.idleUntil { shortcuts.pinnedShortcuts.any { it.id == id } })
        val shortcut = shortcuts.pinnedShortcuts.single { it.id == id }
        assertEquals("Wi-Fi Plug", shortcut.shortLabel)
        // the model's 48x48 icon, fetched from the server
        assertEquals(48, shortcut.icon.bitmap.width)

        // the launcher starts the shortcut's intent; StartUpActivity hands it to MainActivity, which is running and
        // singleTask, so Android delivers it to that instance's onNewIntent: the device's panel opens
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedActivity != null) continue
        Robolectric.buildActivity(StartUpActivity::class.java, shortcut.intent).setup()
        val toMain = app.nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, toMain)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val opened = AppDriver.nextActivity() as H5ContainerActivity
        assertNotNull(opened.findViewById<TextView>(R.id.mainTitle_dev))
        assertEquals("Wi-Fi Plug", opened.findViewById<TextView>(R.id.mainTitle_dev).text.toString())
    }

    private fun findText(root: View, text: String): View? {
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
