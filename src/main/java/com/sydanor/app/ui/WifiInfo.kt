/*
 * Data holder for a Wi-Fi ssid and password, with bssid optional.
 */
package com.sydanor.app.ui

data class WifiInfo(
    var ssid: String,
    var bssid: String = "",
    var pwd: String
)
