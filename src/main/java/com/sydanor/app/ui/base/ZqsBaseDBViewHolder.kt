/*
 * Keeps a data binding for the item view, created once when the holder is built; the !! makes a
 * null bind result throw at that point.
 */
package com.sydanor.app.ui.base

import android.view.View

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/**
 * 描述：带Binding
 */
open class ZqsBaseDBViewHolder<T, DB : ViewDataBinding>(view: View) : ZqsBaseViewHolder<T>(view) {
    lateinit var vhBinding: DB

    init {
        this.vhBinding = DataBindingUtil.bind(view)!!
    }

    open fun getSelfVhBinding(): DB {
        return vhBinding
    }
}
