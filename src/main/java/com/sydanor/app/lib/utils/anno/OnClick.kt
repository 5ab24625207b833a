package com.sydanor.app.lib.utils.anno

/**
 * 点击事件: 该 id 的 View 被点击时调用所标注的 public 方法
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnClick(val value: Int)

/**
 * 多个 View 共用一个点击方法
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnClicks(vararg val value: OnClick)
