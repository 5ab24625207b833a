/*
 * Holds mutable process-wide TCP and ping settings; APP_OPEN_TIME records when this object first
 * loads.
 */
package com.sydanor.common

object Config {
    var SYDANOR_TCP_ADDRESS:String = "203.0.113.10"
    var SYDANOR_TCP_PORT:Int = BuildConfig.SYDANOR_TCP_PORT
    var TCP_GLOAL_CONNECT_TIMEOUT = 1000

    var MESSAGE_TAIL_SEPARATE="\r\n"
    var PING_ADDRESS="www.baidu.com"

    val APP_OPEN_TIME = System.currentTimeMillis()
}
