// Stand-in for the unserved Android_CN_OAID library (com.github.gzuliyujiang.oaid): the two device
// IDs this app asks for, read from Settings.Secure.ANDROID_ID and derived from the Build fields.
package com.github.gzuliyujiang.oaid

import android.os.Build
import android.provider.Settings
import com.sydanor.common.utils.AppUtils
import java.util.UUID

object DeviceID {

    /** The device's ANDROID_ID, or "" when the system has none. */
    fun getClientId(): String =
        Settings.Secure.getString(AppUtils.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * An ID made from the hardware and build description, the same on every device of one model and
     * build, and needing no permission.
     */
    fun getPseudoID(): String {
        val description = listOf(
            Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER,
            Build.MODEL, Build.PRODUCT, Build.FINGERPRINT
        ).joinToString("/")
        return UUID.nameUUIDFromBytes(description.toByteArray()).toString().replace("-", "")
    }
}
