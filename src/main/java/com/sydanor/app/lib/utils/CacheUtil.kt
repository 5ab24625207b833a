/*
 * Measures and clears the app's cache. The internal cache directory is always included, and the
 * external one only while external storage is mounted. Sizes are summed recursively in bytes and
 * shown as a two-decimal string with a unit, and deletion walks the tree depth-first.
 */
package com.sydanor.app.lib.utils

import android.content.Context
import android.os.Environment

import com.sydanor.app.init.AppInit

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

object CacheUtil {

    /**
     * 获取缓存大小
     */
    @Throws(Exception::class)
    fun getTotalCacheSize(context: Context = AppInit.context): String {
        var cacheSize = getFolderSize(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            cacheSize += getFolderSize(context.externalCacheDir)
        }
        return getFormatSize(cacheSize.toDouble())
    }

    /**
     * 清除缓存
     */
    fun clearAllCache(context: Context = AppInit.context) {
        deleteDir(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.externalCacheDir)
        }
    }

    /**
     * Children are deleted before their directory, because a non-empty directory cannot be
     * deleted; the first failed child stops the walk and returns false. The directory passed in is
     * removed as well, and a null dir returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (child in children) {
                val success = deleteDir(File(dir, child))
                if (!success) {
                    return false
                }
            }
        }
        return dir?.delete() ?: false
    }

    /**
     * 获取文件大小
     *
     * @param file 文件对象
     */
    @Throws(Exception::class)
    fun getFolderSize(file: File?): Long {
        var size: Long = 0

        // Any exception, including the one thrown for a null file or a null listing, is printed
        // and the bytes counted so far are returned, so a null folder yields 0.
        try {
            val files = file!!.listFiles()
            for (aFile in files) {
                if (aFile.isDirectory) {
                    size += getFolderSize(aFile)
                } else {
                    size += aFile.length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return size
    }

    fun getFormatSize(size: Double): String {
        val kiloByte = size / 1024
        // Anything under 1024 bytes reports "0K". For example, 1536 bytes gives kiloByte 1.5 and
        // returns "1.50KB", and 5,242,880 bytes gives megaByte 5.0 and "5.00MB"; rounding is
        // half-up on the decimal string of the double.
        if (kiloByte < 1) return "0K"


        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            val result1 = BigDecimal(kiloByte.toString())
            return result1.setScale(2, RoundingMode.HALF_UP)
                .toPlainString() + "KB"
        }

        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            val result2 = BigDecimal(megaByte.toString())
            return result2.setScale(2, RoundingMode.HALF_UP)
                .toPlainString() + "MB"
        }

        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            val result3 = BigDecimal(gigaByte.toString())
            return result3.setScale(2, RoundingMode.HALF_UP)
                .toPlainString() + "GB"
        }
        val result4 = BigDecimal(teraBytes.toDouble())
        return result4.setScale(2, RoundingMode.HALF_UP).toPlainString() + "TB"
    }

}
