package com.sydanor.app.lib.utils.anno

/**
 * 页面布局: BaseActivity / BaseFragment 读取后加载该布局
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LayoutId(val value: Int)
