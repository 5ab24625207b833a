/*
 * Reads the current Wi-Fi connection from WifiManager.connectionInfo and turns a null WifiInfo
 * into "", 0 or false. The manager is fetched when the object is first accessed, so
 * CommonInitImpl.app must be set by then.
 */
package com.sydanor.common.utils

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.sydanor.common.init.CommonInitImpl

object WifiUtils {
    val wifiManager: WifiManager =
         CommonInitImpl.app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun getMacAddress(): String {
        return getMWifiInfo()?.macAddress?:""
    }
    fun getBSSID(): String {
        return getMWifiInfo()?.bssid?:""
    }
    fun getSsid(): String {
        // An unknown network is reported as "<unknown ssid>", which maps to ""; otherwise the
        // surrounding double quotes are trimmed, so a quoted Home becomes Home.
        return if (getMWifiInfo()?.ssid =="<unknown ssid>"){
            ""
        }else{
            getMWifiInfo()?.ssid?.trim('"')?:""
        }
    }
    fun getHideSsid(): Boolean{
        return getMWifiInfo()?.hiddenSSID?:false
    }

    fun getIPAddress(): Int {
        return getMWifiInfo()?.ipAddress?:0
    }

    fun getNetworkId(): Int {
        return getMWifiInfo()?.networkId?:0
    }
    fun getWifiInfoDesc(): String {
        return getMWifiInfo()?.toString()?:""
    }

    fun getMWifiInfo(): WifiInfo? {
        return wifiManager.connectionInfo
    }
    fun isG5Type():Boolean{
        // frequency is in MHz; 4901–5899 counts as the 5 GHz band, and 2401–2499 below as 2.4 GHz.
        return getMWifiInfo()?.let {
            it.frequency in 4901..5899
        }?:false
    }
    fun isG24Type():Boolean{
        return getMWifiInfo()?.let {
            it.frequency in 2401..2499
        }?:false
    }
}
