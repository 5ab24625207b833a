package com.sydanor.app.upkeep

import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.crash.CrashActivity
import com.sydanor.app.lib.utils.crash.CrashHandler
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The crash handler the app installs at its start. After CrashActivity is started it hands the crash on to the
 * handler it found and then ends the process; here the handler it finds stops it there, so the JVM lives on.
 */
@RunWith(RobolectricTestRunner::class)
class CrashTest {

    private class ProcessEnd : Error()

    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun logOut() {
        Thread.setDefaultUncaughtExceptionHandler(previous)
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    @Test
    fun aCrashInAScreenOpensCrashActivityWithTheTrace() {
        val main = AppDriver.startLoggedIn()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> throw ProcessEnd() }
        // as AppInit.onCreate registers it at the process start
        CrashHandler.register(main.application)

        val crash = runCatching { main.runOnUiThread { throw IllegalStateException("the screen failed") } }.exceptionOrNull()!!
        // the runtime hands an exception nothing caught on the main thread to the thread's handler
        val thread = Thread.currentThread()
        assertTrue(runCatching { thread.uncaughtExceptionHandler!!.uncaughtException(thread, crash) }.exceptionOrNull() is ProcessEnd)

        val screen = AppDriver.nextActivity() as CrashActivity
        val text = screen.findViewById<TextView>(R.id.exp).text.toString()
        assertTrue(text, text.contains("java.lang.IllegalStateException:the screen failed"))
        assertTrue(text, text.contains("threadName:${thread.name}"))
        assertTrue(text, text.contains("CrashTest.aCrashInAScreenOpensCrashActivityWithTheTrace"))
    }
}
