package com.sydanor.app.lib.utils.anno

/**
 * 防重复点击: timeout(毫秒)内的再次点击被忽略
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class PreventQuickOnClick(val value: Int, val timeout: Long = 500)

/**
 * 多个 View 共用一个防重复点击方法
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoDoubleOnClicks(vararg val value: PreventQuickOnClick)
