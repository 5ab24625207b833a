/*
 * Answers network-state questions from the NetworkCapabilities of the active network. Each public
 * check reads them anew. It returns false when the context, connectivity service, active network
 * or its capabilities are missing.
 */
package com.sydanor.app.lib.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 网络状态
 */
object NetworkUtils {

    private fun capabilities(context: Context?): NetworkCapabilities? {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
    }

    /**
     * 当前网络可用
     */
    fun isNetWorkAvailable(context: Context?): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /**
     * 当前连接的是 Wi-Fi
     */
    fun isWiFiConnected(context: Context?): Boolean =
        capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /**
     * Wi-Fi 可以上网
     */
    fun isWifiDataEnable(context: Context?): Boolean =
        isWiFiConnected(context) && isNetWorkAvailable(context)

    /**
     * 移动数据可以上网
     */
    fun isMobileDataEnable(context: Context?): Boolean =
        capabilities(context)?.let {
            // Both tests run on the same capabilities object, so a cellular link without internet
            // capability reports false.
            it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } == true
}
