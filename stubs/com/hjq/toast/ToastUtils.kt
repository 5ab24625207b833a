// Stand-in for the unserved toast library (com.hjq.toast.ToastUtils): the members this app calls, showing a real
// android.widget.Toast on the main thread from any thread, one at a time.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Shows each non-empty text as a short system Toast on the main thread, cancelling the previous
 * one first. Every show call throws unless init ran.
 */
object ToastUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var application: Application? = null

    @Volatile
    private var gravity: Int? = null

    private var current: Toast? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun setGravity(gravity: Int) {
        this.gravity = gravity
    }

    @JvmStatic
    fun show(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        val app = checkNotNull(application) { "ToastUtils.init() was not called" }
        runOnMain {
            current?.cancel()
            current = Toast.makeText(app, text, Toast.LENGTH_SHORT).apply {
                gravity?.let { setGravity(it, 0, yOffset) }
                show()
            }
        }
    }

    @JvmStatic
    fun show(id: Int) {
        val app = checkNotNull(application) { "ToastUtils.init() was not called" }
        show(app.getText(id))
    }

    @JvmStatic
    fun show(obj: Any?) {
        show(obj?.toString())
    }

    @JvmStatic
    fun cancel() {
        runOnMain {
            current?.cancel()
            current = null
        }
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
