/*
 * Fragment counterpart of the DataBinding base: onCreateView inflates the layout id from
 * getAnnotationLayoutId into binding and returns its root, or null with binding left
 * uninitialized.
 */
package com.sydanor.app.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

open class BaseDBFragment<DB : ViewDataBinding> : BaseVmFragment() {
    /**
     * 获取 binding
     */
    protected lateinit var binding: DB


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val annotationLayoutId = getAnnotationLayoutId()
        if (null != annotationLayoutId) {
            // The container supplies layout params, but attachToRoot is false because the fragment
            // manager attaches the returned view itself.
            val view = LayoutInflater.from(context).inflate(annotationLayoutId, container, false)
            binding = DataBindingUtil.bind(view)!!
            return binding.root
        }
        return null
    }

}
