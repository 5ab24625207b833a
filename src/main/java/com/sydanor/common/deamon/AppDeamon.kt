/*
 * Runs one daemon background thread that, every HANDLE_INTERVAL milliseconds, polls each
 * registered IChecker, calling onAppDeamonCheck only when its isHandleChecker returns true and
 * passing any exception from that call to the same checker's onCheckException. The checker list is
 * copy-on-write, so registering or removing checkers from other threads while the loop iterates is
 * allowed.
 */
package com.sydanor.common.deamon

import java.util.concurrent.CopyOnWriteArrayList

object AppDeamon : Thread() {
    init {

        this.name = "AppDeamon"
        isDaemon = true
    }

    var APP_DEAMON_TAG = "AppDeamonThread"

    var APP_DEAMON_DEFAULT_TIME = 10 *1000L

    private val checkers = CopyOnWriteArrayList<IChecker>()

    fun registerChecker(checker: IChecker) {
        checkers.add(checker)
    }

    var HANDLE_INTERVAL: Long = 10 * 1000L
        set(value) {
            // Negative values are clamped to 0 because Thread.sleep rejects a negative duration.
            field = if (value < 0) {
                0
            } else value
        }


    fun unRegisterChecker(checker: IChecker) {
        checkers.remove(checker)
    }

    public override fun run() {
        super.run()
        while (!Thread.currentThread().isInterrupted) {
            try {
                checkers.forEach { checker ->
                    try {
                        if (checker.isHandleChecker()) checker.onAppDeamonCheck()
                    } catch (e: Exception) {
                        checker.onCheckException(e)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            sleep(HANDLE_INTERVAL)
        }
    }
}
