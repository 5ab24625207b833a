package com.sydanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.sydanor.app.R
import com.sydanor.app.ui.page.StartUpActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (`mvn -Pstart test`): the stand-in cloud server on loopback, the app launched through
 * its real Application and StartUpActivity, the terms accepted and a demo account logged in as a person
 * would; it prints the texts of the screen the app settles on and writes its screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = AppDriver.pointAppAtServer()
        server.addAccount("demo@example.com", null, "86", "demo1234")
        println("stand-in cloud server: ${server.url}")

        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        clickInWindows(R.id.user_clause_dialog_agree)
        var screen = AppDriver.nextActivity()
        screen.findViewById<EditText>(R.id.login_email)?.let { email ->
            email.setText("demo@example.com")
            screen.findViewById<EditText>(R.id.login_pwd).setText("demo1234")
            screen.findViewById<View>(R.id.login_login_btn).performClick()
            clickInWindows(R.id.user_clause_dialog_agree)
            screen = AppDriver.nextActivity(20_000)
        }
        AppDriver.idleUntil(3_000) { false }

        val root = screen.window.decorView
        println("screen: ${screen.javaClass.name}")
        AppDriver.visibleTexts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/${screen.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun clickInWindows(id: Int) {
        AppDriver.idleUntil(10_000) { AppDriver.findInWindows<View>(id) != null }
        AppDriver.findInWindows<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
