/*
 * Screen size in pixels and dp-to-pixel conversion rounded to nearest: with density 2.75, 10 dp
 * gives 27.5 + 0.5, which is 28 px.
 */
package com.sydanor.common.utils

import android.content.Context
import com.sydanor.common.init.CommonInitImpl

/**
 * 屏幕尺寸与单位换算
 */
object ScreenUtils {

    fun dip2px(dp: Float): Int {
        val density = CommonInitImpl.context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
