package com.sydanor.net.utils

/**
 * 生成 SN
 */
object SnUtils {
    // 以当前毫秒时间戳作为 SN
    fun getMilliSecondSn(): String =  System.currentTimeMillis().toString()
}
