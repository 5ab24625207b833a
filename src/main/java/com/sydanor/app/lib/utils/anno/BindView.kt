package com.sydanor.app.lib.utils.anno

/**
 * 绑定 View: 把布局中该 id 的 View 赋给属性
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindView(val value: Int)
