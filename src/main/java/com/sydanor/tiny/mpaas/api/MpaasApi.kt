/*
 * Holds process-wide state for the mPaaS tiny-app layer: a debug flag with its URI, a user id, and
 * the active channel, which is kept on MpaasJSApiPlugin rather than here. App metadata queries go
 * through an H5AppProvider fetched on every access, and they return null or false when no provider
 * is registered.
 */
package com.sydanor.tiny.mpaas.api

import android.net.Uri
import com.alipay.mobile.nebula.appcenter.model.AppInfo
import com.alipay.mobile.nebula.provider.H5AppProvider
import com.alipay.mobile.nebula.util.H5Utils
import com.sydanor.tiny.mpaas.MpaasJSApiPlugin
import com.sydanor.tiny.mpaas.channel.MpaasChannel

object MpaasApi {
    private var tinyDebugEnabled = false
    internal var tinyDebugUri: Uri? = null
    internal var userId = ""

    val isTinyDebug: Boolean
        get() = tinyDebugEnabled

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun startTinyDebug(uri: Uri) {
        tinyDebugUri = uri
        tinyDebugEnabled = true
    }

    /**
     * Clears both fields, so isTinyDebug reads false and no stale URI survives.
     */
    fun stopTinyDebug() {
        tinyDebugEnabled = false
        tinyDebugUri = null
    }


    val currentChannel: MpaasChannel?
        get() = MpaasJSApiPlugin.channel

    /**
     * Assigns only when the channel differs by equals, so passing the current channel leaves the
     * plugin field untouched.
     */
    fun changeChannel(channel: MpaasChannel) {
        if (channel != MpaasJSApiPlugin.channel) {
            MpaasJSApiPlugin.channel = channel
        }
    }

    fun isCurrentChannel(channel: MpaasChannel): Boolean {
        return MpaasJSApiPlugin.channel == channel
    }

    fun getAppVersion(appId: String): String? {
        return getAppInfo(appId)?.version
    }

    /**
     * The safe call with == true makes a missing provider count as not offline.
     */
    fun isOffline(appId: String): Boolean {
        return h5AppProvider?.isRNApp(appId) == true
    }

    private fun getAppInfo(appId: String): AppInfo? {
        return h5AppProvider?.getAppInfo(appId)
    }

    val h5AppProvider: H5AppProvider?
        get() = H5Utils.getProvider(H5AppProvider::class.java.name)
}
