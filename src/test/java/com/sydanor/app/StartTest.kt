/*
 * Tests the app's start with Robolectric against the cloud server in AppDriver. Each test points
 * the app at that server first. Afterwards the stores and token are cleared, because they outlive
 * a test in the shared JVM. startToLogin takes a first start through the terms dialog to the
 * LoginFragment shown by JumpActivity. The other tests start from a stored token, or check the
 * login screen's view binding and its guard against quick repeat taps.
 */
package com.sydanor.app

import android.text.InputType
import android.widget.EditText
import com.alibaba.fastjson.JSONObject
import app.sydanor.app.R
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.verify.LoginFragment
import com.sydanor.net.device.DeviceManage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun pointAtServer() {
        AppDriver.pointAppAtServer()
    }

    /** The app's stores outlive a test in this JVM: log out as the app does. */
    @After
    fun logOut() {
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    private fun startToLogin(): LoginFragment {
        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        // The terms dialog is in a window of its own, so every window is searched rather than the
        // activity's views.
        AppDriver.idleUntil(3_000) { AppDriver.findInWindows<android.view.View>(R.id.user_clause_dialog_agree) != null }
        val agree = AppDriver.findInWindows<android.view.View>(R.id.user_clause_dialog_agree)
        assertNotNull("the first start shows the terms", agree)
        agree!!.performClick()
        val jump = AppDriver.nextActivity() as JumpActivity
        // JumpActivity shows its page under this fragment tag.
        return jump.supportFragmentManager.findFragmentByTag("jump_fragment_tag") as LoginFragment
    }

    @Test
    fun firstStartShowsTheTermsAndAcceptingThemReachesLogin() {
        val login = startToLogin()
        assertTrue(login.isResumed)
    }

    @Test
    fun aStoredTokenReachesMainActivityWhichLoadsTheDevicesFromTheServer() {
        val mail = "owner${System.nanoTime()}@example.com"
        AppDriver.server.addAccount(mail, null, "86", "secret123")
        val repository = Repository.globalRepository
        runBlocking {
            // as LoginByAccountRequest does after a login
            AppParams.token = repository.toLoginByEmail(mail, "secret123", "1.0.0", "1.0.0", "86").await().token
            // The device id comes from the mail's hash made unsigned, so it has no minus sign and
            // changes with each test's fresh address.
            repository.toAddBindDevice("d$mail".hashCode().toUInt().toString(16), "key1", "1001", "1.0.0", JSONObject()).await()
        }
        val id = "d$mail".hashCode().toUInt().toString(16)

        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        val main = AppDriver.nextActivity()
        assertTrue(main is MainActivity)
        // Devices load asynchronously after MainActivity starts, so the test polls DeviceManage
        // until the bound id appears.
        assertTrue(AppDriver.idleUntil { DeviceManage.findDeviceById(id) != null })
    }

    @Test
    fun annotatedViewsAreBoundAndClickHandlersFireOncePerInterval() {
        val login = startToLogin()
        val pwd = login.requireView().findViewById<EditText>(R.id.login_pwd)
        assertEquals(pwd, login.uiPwd)

        // @OnClick: showing the password changes the field's input type
        login.requireView().findViewById<android.view.View>(R.id.login_pwd_show).performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.inputType)

        // @PreventQuickOnClick: a second tap within the interval opens no second dialog
        val register = login.requireView().findViewById<android.view.View>(R.id.login_register)
        // This counts the windows that hold the register dialog's email button, which is one
        // window per dialog opened.
        fun dialogs() = AppDriver.windows().count { AppDriver.find<android.view.View>(it, R.id.email_login_btn) != null }
        register.performClick()
        register.performClick()
        // The looper runs for about 500 ms so that any second dialog would have time to show.
        AppDriver.idleUntil(500) { false }
        assertEquals(1, dialogs())
        // Moving the system clock on 600 ms puts the third tap outside the quick-tap interval, so
        // it opens a second dialog.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        register.performClick()
        AppDriver.idleUntil(500) { false }
        assertEquals(2, dialogs())
    }
}
