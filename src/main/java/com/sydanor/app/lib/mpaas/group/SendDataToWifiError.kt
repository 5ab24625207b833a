/*
 * Singleton function taking an Exception whose invoke ignores it and does nothing.
 */
package com.sydanor.app.lib.mpaas.group

object SendDataToWifiError : (Exception) -> Unit {
    override fun invoke(p1: java.lang.Exception) {
    }
}
