/*
 * Periodic check callback for AppDeamon; enabled by default, with exceptions ignored unless
 * overridden.
 */
package com.sydanor.common.deamon

import java.io.IOException

interface IChecker {

    @Throws(IOException::class)
    fun onAppDeamonCheck()

    fun isHandleChecker(): Boolean {
        return true
    }
    fun onCheckException(e: Exception) {

    }
}
