/*
 * Hands out ViewModels for an activity from one shared factory: a custom factory if one was set,
 * otherwise the application-wide AndroidViewModelFactory. The single-argument getViewModel uses a
 * lazily built provider, so setViewModelFactory must come before its first call; the owner
 * overload reads the factory on each call.
 */
package com.sydanor.app.ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.sydanor.app.init.AppInit

/**
 * 描述：基于统一的ViewModelProvider.Factory
 */
open class BaseVmActivity: BaseActivity(){

    private var viewModelFactory: ViewModelProvider.Factory? = null
    private val viewModelProvider by lazy {
        ViewModelProvider(this, _getFactory())
    }

    private fun _getFactory():ViewModelProvider.Factory {
        return viewModelFactory ?: ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    }

    fun setViewModelFactory(factory: ViewModelProvider.Factory) {
        this.viewModelFactory = factory
    }

    fun <T : ViewModel> getViewModel(clazz: Class<T>): T {
        return viewModelProvider.get(clazz)
    }

    fun <T : ViewModel> getViewModel(clazz: Class<T>, owner: ViewModelStoreOwner): T {
        return ViewModelProvider(owner, _getFactory()).get(clazz)
    }
}
