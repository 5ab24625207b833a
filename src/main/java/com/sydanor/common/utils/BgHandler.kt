/*
 * Runs background work on a single HandlerThread, and each getter starts that thread first so its
 * looper exists before a Handler is built on it.
 */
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
     * Synchronized so that two threads calling this for the first time cannot both call start,
     * which would throw.
     */
    @Synchronized
    private fun startIfNeed() {
        if (!isAlive) start()
    }

    /**
     * 新的 Handler, 同样运行在该工作线程
     */
    val newHandler: Handler
        get() {
            startIfNeed()
            return Handler(looper)
        }

    val handler: Handler
        get() {
            startIfNeed()
            return mHandler
        }

}
