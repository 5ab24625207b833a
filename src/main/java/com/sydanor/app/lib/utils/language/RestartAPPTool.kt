/*
 * Relaunches the app's launcher activity on a fresh task after delayMs, using the application
 * context so the caller may be gone by then.
 */
package com.sydanor.app.lib.utils.language

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * 重新打开应用(回到启动页)
 */
object RestartAPPTool {

    fun restartAPP(context: Context, delayMs: Long) {
        val appContext = context.applicationContext
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: return
        // CLEAR_TASK together with NEW_TASK removes the activities of the existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        Handler(Looper.getMainLooper()).postDelayed({ appContext.startActivity(intent) }, delayMs)
    }
}
