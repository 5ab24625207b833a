/*
 * Answers permission, package and version queries through a context captured the first time
 * AppUtils is touched, so CommonInitImpl must be initialized before then.
 */
package com.sydanor.common.utils

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.sydanor.common.init.CommonInitImpl

object AppUtils {
    private val context = CommonInitImpl.context

    /**
     * Only coarse location is checked, so a grant of fine location alone does not count here.
     */
    val isHasLocationPermission: Boolean
        get() = isHasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)


    /**
     * 判断是否拥有读写sdcard的权限
     */
    val isHasStoragePermission: Boolean
        get() = isHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && isHasPermission(
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

    /**
     * A null permission string throws NullPointerException at the !! below.
     */
    fun isHasPermission(pPermission: String?): Boolean {
        return if (context != null) {
            ActivityCompat.checkSelfPermission(
                context, pPermission!!
            ) == PackageManager.PERMISSION_GRANTED
        } else false

    }

    /**
     * 获得当前版本名称
     */
    val appVersionName: String
        get() {
            // Returns an empty string when the package lookup fails.
            return try {
                val packageInfo = context.applicationContext.packageManager
                    .getPackageInfo(context.packageName, 0)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        }

    val packageManager: PackageManager
        get() = context.applicationContext.packageManager

    val packageName: String
        get() = context.packageName

    /**
     * A property getter and a plain function of the same name would clash on the JVM, so these
     * functions get the Of-suffixed JVM names, while Kotlin callers can still write
     * getAppVersionName().
     */
    @JvmName("appVersionNameOf") fun getAppVersionName() = appVersionName
    @JvmName("appVersionCodeOf") fun getAppVersionCode() = appVersionCode
    @JvmName("packageManagerOf") fun getPackageManager() = packageManager
    @JvmName("packageNameOf") fun getPackageName() = packageName
    @JvmName("contentResolverOf") fun getContentResolver() = contentResolver

    /**
     * 获得当前版本号
     */
    val appVersionCode: Int
        get() {
            return try {
                val packageInfo = context.applicationContext.packageManager
                    .getPackageInfo(context.packageName, 0)
                val versionCode: Long
                // From API 28, longVersionCode carries versionCodeMajor in its upper 32 bits, and
                // toInt keeps only the lower 32. For example, major 1 with code 5 gives
                // 4294967301, which becomes 5.
                if (Build.VERSION.SDK_INT >= 28) {
                    versionCode = packageInfo.longVersionCode
                    versionCode.toInt()
                } else {
                    packageInfo.versionCode
                }
            } catch (e: PackageManager.NameNotFoundException) {
                0
            }
        }

    /**
     * Reads from CommonInitImpl.app rather than from the captured context.
     */
    val contentResolver: ContentResolver
        get() = CommonInitImpl.app.contentResolver

    val imei: String
        get() = "0"
}
