/*
 * Holds two app-wide domestic flags and a fixed first-launch key string.
 */
package com.sydanor.app.lib.utils

object MarketUtils {
    var isDomesticCanshow:Boolean = false
    var isDomesticInit:Boolean = false
    fun isFirstLaunchApp(): String {
        return "isFirstLaunchApp"
    }
}
