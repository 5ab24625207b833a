package com.sydanor.common.utils

import android.os.Handler
import android.os.HandlerThread

/**
 * 工作线程 - Handler
 */
object BgHandler : HandlerThread("BgHandlerThread") {

    private val mHandler: Handler by lazy {
        Handler(looper)
    }

    /**
     * Does not start the thread, and looper is null until it runs, so getHandler must be called
     * first.
     */
    fun getNewHandler(): Handler {
        return Handler(looper)
    }

    fun getHandler(): Handler {
        if (!isAlive) {
            if (!isAlive) start()
        }
        return mHandler
    }

}
