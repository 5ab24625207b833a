/*
 * Holds the broadcast address and build-configured port used for UDP device discovery.
 */
package com.sydanor.net.lan.udp

import com.sydanor.common.BuildConfig

object UdpConstant {
    var UDP_BOARDCAST_ADDRESS: String = "255.255.255.255"
    val UDP_BOARDCAST_PORT: Int = BuildConfig.UDP_BOARDCAST_PORT
}
