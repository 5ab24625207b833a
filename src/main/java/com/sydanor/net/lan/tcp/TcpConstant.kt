/*
 * Holds LAN TCP settings: a 1000 ms read timeout, plus the mutable address and build-configured
 * port used for Wi-Fi network configuration.
 */
package com.sydanor.net.lan.tcp

import com.sydanor.common.BuildConfig

/**
 * 局域网常量
 */
object TcpConstant {

    /**
     * socket读取超时时间
     */
    val TCP_READ_TIME_OUT: Int = 1000

    /************************************配网专用***********************************************/

    /**
     * 配网tcp地址
     */
    var WIFI_CONFIG_NET_TCP_ADDRESS = "192.168.4.1"

    val WIFI_CONFIG_NET_TCP_PORT: Int = BuildConfig.WIFI_CONFIG_NET_TCP_PORT

}
