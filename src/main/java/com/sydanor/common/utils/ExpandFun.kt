/*
 * Top-level helpers for JSON serialization, resource lookup through CommonInitImpl.context, view
 * inflation, a main-thread check and exception swallowing.
 */
package com.sydanor.common.utils

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.fastjson.JSON
import com.sydanor.common.init.CommonInitImpl

fun Any.toJson(): String {
    return JSON.toJSONString(this)
}

fun getResString(resId: Int): String {
    return CommonInitImpl.context.resources.getString(resId)
}

/**
 * getIdentifier returns 0 for an unknown name, and getResString(0) then throws
 * Resources.NotFoundException.
 */
fun getResStringByName(name: String): String {
    val id = CommonInitImpl.context.resources.getIdentifier(
        name,
        "string",
        AppUtils.packageName
    )
    return getResString(id)
}

@Suppress("DEPRECATION")
fun getResColor(resId: Int): Int {
    // API 23 and above resolve theme attributes through the context theme.
    return if (Build.VERSION.SDK_INT >= 23) {
        CommonInitImpl.context.resources.getColor(resId, CommonInitImpl.context.theme)
    } else {
        CommonInitImpl.context.resources.getColor(resId)
    }
}


fun getResDrawable(resId: Int): Drawable {
    return CommonInitImpl.context.resources.getDrawable(resId, CommonInitImpl.context.theme)
}

fun createView(
    layoutId: Int,
    parentView: ViewGroup? = null,
    isAttach: Boolean = false
): View {
    return LayoutInflater.from(CommonInitImpl.context).inflate(layoutId, parentView, isAttach)
}

/**
 * Throws IllegalStateException when called off the main thread.
 */
inline fun assetMainThread() {
    check(Looper.getMainLooper().thread == Thread.currentThread()) {
        "Cannot invoke  on a background thread"
    }
}

/**
 * Only Exception is caught, so Errors still propagate. Because the function is inline, run may use
 * a non-local return.
 */
inline fun tryCatch(run: () -> Unit) {
    try {
        run.invoke()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
