/*
 * Walks the account flows through the UI against the cloud server in AppDriver: login, wrong
 * password, visitor login, register, password reset, binding an email and changing the password,
 * logout, and Facebook, Google and WeChat sign-in with scripted answers. Each test points the app
 * at the server first, and afterwards clears the stores and token. The helpers tap a view, either
 * in the newest window or in a fragment, and then run the main looper briefly. screen() waits for
 * the next JumpActivity and returns its fragment by tag. Each page change must therefore be
 * followed by exactly one screen() call, or later calls pick up the wrong page.
 */
package com.sydanor.app.account

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.sydanor.app.R
import app.sydanor.app.wxapi.WXEntryActivity
import app.sydanor.app.wxapi.WxLogin
import com.facebook.FacebookActivity
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.verify.LoginFragment
import com.sydanor.standin.SignInStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The account jobs from the app's start, against the stand-in cloud server, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AccountTest {

    /**
     * This is a getter, so the single server AppDriver starts lazily is used only once a test
     * runs.
     */
    private val server get() = AppDriver.server
    private val repository get() = Repository.globalRepository
    /**
     * nanoTime gives each test instance a new address, because accounts on the server last for the
     * whole JVM.
     */
    private val mail = "user${System.nanoTime()}@example.com"

    @Before
    fun pointAtServer() {
        AppDriver.pointAppAtServer()
    }

    @After
    fun logOut() {
        // The stores outlive the test in this JVM, so they are cleared the way logging out does.
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    private fun startToLogin(): LoginFragment {
        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        // The first start shows the terms dialog, and accepting it leads to login.
        tapInWindows(R.id.user_clause_dialog_agree)
        return screen()
    }

    /** The fragment of the next JumpActivity the app starts. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> screen(): T =
        (AppDriver.nextActivity(20_000) as JumpActivity).supportFragmentManager.findFragmentByTag("jump_fragment_tag") as T

    private fun tapInWindows(id: Int) {
        // The test fails, naming the id, if the view does not show within the default 10 s.
        assertTrue("view $id shown", AppDriver.idleUntil { AppDriver.findInWindows<View>(id) != null })
        AppDriver.findInWindows<View>(id)!!.performClick()
        // The main looper runs for about 200 ms of wall time, so that the tap's work, including
        // replies from background threads, can land.
        AppDriver.idleUntil(200) { false }
    }

    private fun androidx.fragment.app.Fragment.tap(id: Int) {
        requireView().findViewById<View>(id).performClick()
        AppDriver.idleUntil(200) { false }
    }

    private fun androidx.fragment.app.Fragment.type(id: Int, text: String?) =
        requireView().findViewById<EditText>(id).setText(text)

    private fun LoginFragment.logIn(account: String, pwd: String) {
        type(R.id.login_email, account)
        type(R.id.login_pwd, pwd)
        tap(R.id.login_login_btn)
        // Logging in shows the terms dialog again, and it must be accepted before the app moves
        // on.
        tapInWindows(R.id.user_clause_dialog_agree)
    }

    /** The login screen's single-jump guard takes one jump per 600 ms. */
    private fun pastJumpGuard() = AppDriver.idleUntil(700) { false }

    @Test
    fun logInWithAnAccountReachesTheMainScreenAndKeepsTheToken() {
        server.addAccount(mail, null, "86", "secret123")
        startToLogin().logIn(mail, "secret123")

        assertTrue(AppDriver.nextActivity(20_000) is MainActivity)
        // The token is set, the repository stores the same one, and the server's profile has this
        // address.
        assertNotEquals("", AppParams.token)
        assertEquals(AppParams.token, repository.getToken())
        assertEquals(mail, runBlocking { repository.getUserInfo().await() }.email)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        server.addAccount(mail, null, "86", "secret123")
        val login = startToLogin()
        login.logIn(mail, "wrong-pass")

        // The toast shows the message text the server returned for the failed login.
        assertTrue(AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == "account or password is wrong" })
        // No screen was started, so the app stays on login with no token stored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        assertTrue(login.isResumed)
        assertEquals("", repository.getToken())
    }

    @Test
    fun touristLoginReachesTheMainScreenAsAVisitor() {
        val login = startToLogin()
        // The visitor button asks for confirmation, then the terms, before MainActivity starts.
        login.tap(R.id.visitor)
        tapInWindows(R.id.rb_continue_experience)
        tapInWindows(R.id.user_clause_dialog_agree)

        assertTrue(AppDriver.nextActivity(20_000) is MainActivity)
        assertTrue(runBlocking { repository.getUserInfo().await() }.isVisit)
    }

    @Test
    fun registerWithTheServersCodeThenLogInWithIt() {
        val login = startToLogin()
        login.tap(R.id.login_register)
        // The register dialog offers a choice, and its email button opens the email registration
        // page.
        tapInWindows(R.id.email_login_btn)

        val register = screen<androidx.fragment.app.Fragment>()
        register.type(R.id.register_email, mail)
        // The country field is filled asynchronously, so the test waits for it before tapping
        // register.
        assertTrue(AppDriver.idleUntil { register.requireView().findViewById<android.widget.TextView>(R.id.register_country).text.isNotEmpty() })
        register.tap(R.id.register_btn)
        // sentCode gives the code the server recorded for this address. Typing it is enough to
        // move on.
        screen<androidx.fragment.app.Fragment>().type(R.id.input_code_fragment_code, server.sentCode(mail))
        val setPwd = screen<androidx.fragment.app.Fragment>()
        setPwd.type(R.id.set_pwd_fragment_pwd, "fresh1234")
        // The previous page change happened less than 600 ms earlier. Without this wait, the jump
        // guard would drop the confirm's jump.
        pastJumpGuard()
        setPwd.tap(R.id.set_pwd_fragment_confirm)
        tapInWindows(R.id.user_clause_dialog_agree)

        // back at login with the new account filled in
        val again = screen<LoginFragment>()
        // After registering, the login page comes back with the new address already in its email
        // field.
        assertEquals(mail, again.uiEmail.text.toString())
        again.tap(R.id.login_login_btn)
        tapInWindows(R.id.user_clause_dialog_agree)
        assertTrue(AppDriver.nextActivity(20_000) is MainActivity)
        assertEquals(mail, runBlocking { repository.getUserInfo().await() }.email)
    }

    @Test
    fun resetAForgottenPasswordThenLogInWithTheNewOne() {
        server.addAccount(mail, null, "86", "old-pass1")
        val login = startToLogin()
        login.type(R.id.login_email, mail)
        // The address typed into login carries over to the forgotten-password page, which sends
        // the code to it.
        login.tap(R.id.forgotPwd)

        screen<androidx.fragment.app.Fragment>().tap(R.id.forget_pwd_fragment_get_code)
        screen<androidx.fragment.app.Fragment>().type(R.id.input_code_fragment_code, server.sentCode(mail))
        val setPwd = screen<androidx.fragment.app.Fragment>()
        setPwd.type(R.id.set_pwd_fragment_pwd, "new-pass1")
        pastJumpGuard()
        setPwd.tap(R.id.set_pwd_fragment_confirm)

        screen<LoginFragment>().logIn(mail, "new-pass1")
        assertTrue(AppDriver.nextActivity(20_000) is MainActivity)
    }

    /** From the main screen to the user screen: the bottom bar's third tab (My), then the head. */
    private fun MainActivity.toUserInfo(): androidx.fragment.app.Fragment {
        // The path follows layout positions: the content root's third child is the bottom bar, and
        // that bar's third child is the My tab. Reordering either layout breaks this path.
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (root.getChildAt(2) as ViewGroup).getChildAt(2).performClick()
        assertTrue(AppDriver.idleUntil { findViewById<View>(R.id.my_head_con)?.isShown == true })
        findViewById<View>(R.id.my_head_con).performClick()
        return screen()
    }

    /** On to account and security, once the user screen has this account's profile (it passes it on). */
    private fun MainActivity.toAccountSecurity(phone: String): androidx.fragment.app.Fragment {
        val userInfo = toUserInfo()
        // The account page receives the profile from the user page, so the test waits until the
        // shared view model holds this account's phone.
        assertTrue(AppDriver.idleUntil { SydaNorApplication.mainVM.userInfos.value?.phone == phone })
        userInfo.tap(R.id.user_info_account_secuity_layout)
        return screen()
    }

    @Test
    fun bindAnEmailThenChangeThePassword() {
        // This gives an 11-digit number, "13" followed by the last 9 digits of nanoTime.
        val phone = "13${System.nanoTime().toString().takeLast(9)}"
        server.addAccount(null, phone, "86", "secret123")
        // The test logs in by phone through the repository and keeps the token the way the login
        // screen does, so the app starts already logged in.
        AppParams.token = runBlocking { repository.toLoginByPhone(phone, "secret123", "1.0.0", "1.0.0", "86").await().token }
        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        val main = AppDriver.nextActivity() as MainActivity

        // The email row opens the bind page, which screen() then picks up.
        val bindEmail = main.toAccountSecurity(phone).apply { tap(R.id.email_con) }.let { screen<androidx.fragment.app.Fragment>() }
        bindEmail.type(R.id.email, mail)
        bindEmail.tap(R.id.confirm)
        // after the countdown, a resent code replaces the first one
        val input = screen<androidx.fragment.app.Fragment>()
        val first = server.sentCode(mail)
        // The main looper's clock moves on 61 seconds so the resend countdown has run out and
        // resend is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        input.tap(R.id.input_code_fragment_resend)
        // The resent code replaces the first one on the server, so the test waits for the value to
        // change.
        assertTrue(AppDriver.idleUntil { server.sentCode(mail) != first })
        input.type(R.id.input_code_fragment_code, server.sentCode(mail))
        // The binding ends asynchronously. runCatching lets the poll go on if a profile request
        // fails on the way.
        assertTrue(AppDriver.idleUntil { runCatching { runBlocking { repository.getUserInfo().await() }.email }.getOrNull() == mail })

        // Changing the password first checks the old one, then a second page takes the new one.
        val verify = main.toAccountSecurity(phone).apply { tap(R.id.fix_pwd) }.let { screen<androidx.fragment.app.Fragment>() }
        verify.type(R.id.set_pwd_fragment_pwd, "secret123")
        verify.tap(R.id.set_pwd_fragment_confirm)
        val reset = screen<androidx.fragment.app.Fragment>()
        reset.type(R.id.set_pwd_fragment_pwd, "changed123")
        // The page change from the old-password check came moments earlier, so the jump guard must
        // pass first.
        pastJumpGuard()
        reset.tap(R.id.set_pwd_fragment_confirm)

        // back at login, where the bound email logs in with the new password
        screen<LoginFragment>().logIn(mail, "changed123")
        assertTrue(AppDriver.nextActivity(20_000) is MainActivity)
    }

    @Test
    fun logOutReturnsToLogin() {
        // This creates and logs in an account with this test's address, then returns the
        // MainActivity the app settles on.
        val main = AppDriver.startLoggedIn(mail)
        val oldToken = AppParams.token
        main.toUserInfo().tap(R.id.user_info_exit)
        pastJumpGuard()
        // The confirm dialog's right button carries out the logout.
        tapInWindows(R.id.temple_right_btn)

        assertTrue(screen<LoginFragment>().isResumed)
        // The repository no longer holds a token after logout.
        assertEquals("", repository.getToken())
        // the server no longer takes the old token
        AppParams.token = oldToken
        val refused = runCatching { runBlocking { repository.getUserInfo().await() } }.exceptionOrNull()
        assertEquals("9", (refused as com.sydanor.app.lib.http.parse.HttpParseException).errorCode)
    }

    /**
     * A finger on the sign-in [button] of a phone-sized login screen starts the sign-in, the stand-in service gives
     * its [answer], and the app logs in at the server as a user of [service].
     */
    private fun signInWith(button: Int, service: String, answer: (LoginFragment) -> Unit) {
        // Starts from a first launch. fingerTap is used instead of performClick because the
        // sign-in buttons may lie below the fold on this screen size.
        val login = startToLogin()
        login.fingerTap(button)
        answer(login)
        tapInWindows(R.id.user_clause_dialog_agree)

        assertTrue(AppDriver.nextActivity(20_000) is MainActivity)
        // nameByThree on the server's profile names the service the account signed in with.
        assertEquals(service, runBlocking { repository.getUserInfo().await() }.nameByThree)
    }

    /** The served SDK started its sign-in [screen]; the service's [answer] to it comes back to the login screen. */
    private fun LoginFragment.answerScreen(screen: Class<*>, answer: (Intent) -> Intent) {
        // Reading nextStartedActivity takes the intent out of the started-activity queue, so a
        // later nextActivity() does not see the sign-in screen.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        // The scripted answer is delivered to the login activity as a RESULT_OK result for that
        // intent, as if the sign-in screen had returned it.
        shadowOf(requireActivity()).receiveResult(started, Activity.RESULT_OK, answer(started))
    }

    /** A finger's tap on [id]: the screen scrolls until the view shows, then a touch lands on its middle. */
    private fun androidx.fragment.app.Fragment.fingerTap(id: Int) {
        val view = requireView().findViewById<View>(id)
        // With immediate set to true, the parent scrolling views jump at once so that the whole
        // view is on screen.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        AppDriver.idleUntil(100) { false }
        // Touch coordinates are the view's middle in window coordinates. For example, a view at
        // (40, 1200) sized 80×80 gives a touch at (80, 1240).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val window = view.rootView
        // This fails if the view has not been laid out or its middle still lies outside the
        // window's height after scrolling.
        assertTrue("view $id within reach", view.height > 0 && y >= 0 && y < window.height)
        // Both events share one time, so DOWN followed by UP at the same point is taken as a tap.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The events are sent through the root view, so they pass through parents and touch
            // handling the way a finger's would. The click fires on ACTION_UP.
            window.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        AppDriver.idleUntil(200) { false }
    }

    @Test
    fun aFacebookSignInHandedInLogsInAtTheServer() {
        // Android creates the SDK's init provider at the app's start; Robolectric leaves that to the test
        Robolectric.buildContentProvider(FacebookInitProvider::class.java).create()
        // The Facebook sign-in screen is expected to start, and its scripted answer carries a new
        // user id each run.
        signInWith(R.id.face_book, "facebook") {
            it.answerScreen(FacebookActivity::class.java) { started -> SignInStandIn.facebookAnswer(started, "fb-${System.nanoTime()}") }
        }
    }

    @Test
    fun aGoogleSignInHandedInLogsInAtTheServer() {
        signInWith(R.id.google, "google") {
            it.answerScreen(SignInHubActivity::class.java) { started -> SignInStandIn.googleAnswer(started, "g-${System.nanoTime()}") }
        }
    }

    @Test
    fun aWeChatSignInHandedInLogsInAtTheServer() {
        signInWith(R.id.weixin, "WeChat") {
            // The WeChat answer comes in through the app's WXEntryActivity, which must start
            // before the terms dialog is accepted.
            SignInStandIn.wechatAnswer(it.requireContext(), WxLogin.APP_ID, "wx-${System.nanoTime()}")
            assertTrue(AppDriver.nextActivity() is WXEntryActivity)
        }
    }
}
