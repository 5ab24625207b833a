/*
 * Inflates the layout id from getAnnotationLayoutId, binds it with DataBinding into binding and
 * sets its root as the content view; when the id is null nothing is inflated and binding stays
 * uninitialized, so reading it would throw.
 */
package com.sydanor.app.ui.base

import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/**
 * @Description: BaseDBActivity
 * @Note: DataBinding 的基础类
 */
open class BaseDBActivity<DB : ViewDataBinding>: BaseVmActivity() {
    /**
     * 获取 binding
     */
    protected lateinit var binding: DB

    /**
     * 初始化布局和 binding
     */
    override fun initLayout() {
        val annotationLayoutId = getAnnotationLayoutId()
        if (null != annotationLayoutId) {
            val view = LayoutInflater.from(this).inflate(annotationLayoutId, null)
            binding = DataBindingUtil.bind(view)!!
            setContentView(binding.root)
        }
    }
}
