/*
 * Resolves the address and tests reachability with a 1500 ms timeout; lookup errors propagate to
 * the caller.
 */
package com.sydanor.common.utils

import java.net.InetAddress

object Ping {
    @Throws(Exception::class)
    fun ping(ipAddress: String):Boolean {
        val inetAddress = InetAddress.getByName(ipAddress)
        return inetAddress.isReachable(1500)
    }
}
