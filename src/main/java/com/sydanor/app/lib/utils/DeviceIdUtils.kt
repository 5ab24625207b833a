/*
 * Works out a device id once and caches it, trying the Android ID, then the OAID client id, then
 * the pseudo id; getTempPwd takes 10 characters of its MD5.
 */
package com.sydanor.app.lib.utils

import android.provider.Settings
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.MD5Util
import com.github.gzuliyujiang.oaid.DeviceID

object DeviceIdUtils {

    private var deviceId = ""

    fun getClientId(): String {
        // The empty string means "not yet computed", so an empty result is looked up again on the
        // next call.
        if ("" == deviceId) {
            var id: String? = Settings.System.getString(AppUtils.contentResolver, "android_id")
            if (id.isNullOrBlank()) id = DeviceID.getClientId()
            if (id.isNullOrBlank()) id = DeviceID.getPseudoID()
            deviceId = id!!
        }
        return deviceId
    }

    fun getTempPwd(): String {
        return MD5Util.encodeMD5(getClientId()).substring(0, 10)
    }

}
