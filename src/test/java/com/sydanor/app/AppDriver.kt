package com.sydanor.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.Config
import com.sydanor.net.lan.udp.UdpConstant
import com.sydanor.standin.server.CloudServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the app in Robolectric as a person would: the stand-in cloud server on loopback, the app
 * pointed at it through its own `__debug_url` setting, activities followed as the app starts them.
 */
object AppDriver {

    /** One server for the JVM: the app caches the `__debug_url` it reads first. */
    val server: CloudServer by lazy { CloudServer.start() }

    fun pointAppAtServer(): CloudServer {
        val s = server
        Repository.backLoginNoClearDataMMKV.putString("__debug_url", s.url)
        AppParams.isTestServer()
        // the skip guard remembers the last skip's time, and each test's clock starts anew
        SkipUtils::class.java.getDeclaredField("lastSkipTime").apply { isAccessible = true }.setLong(SkipUtils, 0L)
        return s
    }

    /** The fixed addresses the code names (UDP broadcast, cloud TCP server) pointed at loopback by their settings. */
    fun onLoopback(cloudPort: Int) {
        UdpConstant.UDP_BOARDCAST_ADDRESS = "127.0.0.1"
        Config.SYDANOR_TCP_ADDRESS = "127.0.0.1"
        Config.SYDANOR_TCP_PORT = cloudPort
        server.tcpPort = cloudPort
    }

    /**
     * A new account at the server, logged in as LoginByAccountRequest does (token kept), and the app started
     * from StartUpActivity: returns the MainActivity it settles on. Tests using it clear the stores @After.
     * [seed] runs logged in before the start (e.g. binding devices as the config-net flow does).
     */
    fun startLoggedIn(
        mail: String = "user${System.nanoTime()}@example.com", pwd: String = "secret123",
        seed: suspend Repository.() -> Unit = {}
    ): MainActivity {
        logIn(mail, pwd)
        runBlocking { Repository.globalRepository.seed() }
        started.add(Robolectric.buildActivity(StartUpActivity::class.java).setup())
        return nextActivity() as MainActivity
    }

    /** A new account at the server, logged in as LoginByAccountRequest does (token kept); no screen is started. */
    fun logIn(mail: String = "user${System.nanoTime()}@example.com", pwd: String = "secret123") {
        pointAppAtServer().addAccount(mail, null, "86", pwd)
        AppParams.token = runBlocking {
            Repository.globalRepository.toLoginByEmail(mail, pwd, "1.0.0", "1.0.0", "86").await().token
        }
    }

    /**
     * Runs the main looper, letting background threads (HTTP, sockets) finish, until [done] or the timeout; with
     * [clockMs] the looper's clock moves on that much a step (delayed posts, the daemon's start).
     */
    fun idleUntil(timeoutMs: Long = 10_000, clockMs: Long = 0, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(clockMs))
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The next activity the app starts, created and resumed. */
    fun nextActivity(timeoutMs: Long = 10_000): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        check(idleUntil(timeoutMs) { app.peekNextStartedActivity() != null }) { "no activity was started" }
        val intent: Intent = app.nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        started.add(controller)
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    private val started = mutableListOf<ActivityController<out Activity>>()

    /** [activity] recreated from its saved state, as after a rotation, and resumed. */
    fun recreate(activity: Activity): Activity {
        val controller = started.first { it.get() === activity }
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /**
     * Destroys the activities started through this driver, newest first: the app keeps its main view model for the
     * process, so screens left alive would go on observing it in the next test.
     */
    fun closeAll() {
        started.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every window's root view: activities, popups and dialogs. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return ArrayList(field.get(instance) as List<View>)
    }

    /** A shown view with [id] in any window, the newest window first (popups do not all answer findViewById). */
    fun <T : View> findInWindows(id: Int): T? = windows().asReversed().firstNotNullOfOrNull { find<T>(it, id) }

    fun <T : View> find(root: View, id: Int): T? {
        @Suppress("UNCHECKED_CAST")
        if (root.id == id && root.isShown) return root as T
        if (root is ViewGroup) for (i in 0 until root.childCount) find<T>(root.getChildAt(i), id)?.let { return it }
        return null
    }

    /** The texts a person sees on [root]. */
    fun visibleTexts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
