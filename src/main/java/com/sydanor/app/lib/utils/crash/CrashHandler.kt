/*
 * Becomes the process-wide uncaught exception handler through register. On a crash it opens
 * CrashActivity in a new task with the throwable and the thread name. It then passes the crash to
 * the previous default handler, unless that handler's class is in com.android.internal.os, and
 * finally kills the process.
 */
package com.sydanor.app.lib.utils.crash

import android.app.Application
import android.content.Intent
import android.os.Process
import com.sydanor.app.init.AppInit
import kotlin.system.exitProcess

class CrashHandler private constructor(private val mApplication: Application) :
    Thread.UncaughtExceptionHandler {

    companion object {
        /**
         * 注册全局异常捕获器
         */
        fun register(application: Application) {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(application))
        }
    }

    /**
     * 系统默认的异常处理方式
     */
    private val mNextHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val intent = Intent(AppInit.context, CrashActivity::class.java)
        intent.putExtra("throwable_error", throwable)
        intent.putExtra("thread_error", thread.name)
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // When AppInit.context is null, no crash screen is shown, but the process is still killed.
        AppInit.context?.startActivity(intent)
        if (mNextHandler != null) {
            val className = mNextHandler::class.java.name
            if (!className.startsWith("com.android.internal.os")) {
                // Android自带包名下的异常处理器不再交给它处理
                mNextHandler.uncaughtException(thread, throwable)

            }
        }

        //结束进程
        Process.killProcess(Process.myPid())
        exitProcess(10)


    }

}
