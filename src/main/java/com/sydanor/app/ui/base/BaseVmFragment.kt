/*
 * Gives fragments ViewModels from a factory that can be set, plus one MainViewModel shared across
 * the app through a field on SydaNorApplication.
 */
package com.sydanor.app.ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.sydanor.app.SydaNorApplication
import com.sydanor.app.init.AppInit
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner

open class BaseVmFragment : BaseFragment() {

    private var viewModelFactory: ViewModelProvider.Factory? = null

    /**
     * 共享式的ViewModel，主页的变量
     */
    val mainVM: MainViewModel get() {
        // The first read of the unset application field throws; the catch then builds the model in
        // MainViewModelStoreOwner's store, so it outlives this fragment, and keeps it for every
        // later read.
        try {
            return SydaNorApplication.mainVM
        } catch (e: UninitializedPropertyAccessException) {
            SydaNorApplication.mainVM = getViewModel(MainViewModel::class.java, MainViewModelStoreOwner)
            return SydaNorApplication.mainVM
        }
    }

    fun <T : ViewModel> getViewModel(
        clazz: Class<T>,
        owner: ViewModelStoreOwner = this@BaseVmFragment
    ): T {
        // The factory is resolved on each call, so a factory set later applies to later calls; the
        // default owner scopes the model to this fragment.
        return ViewModelProvider(owner, _getFactory()).get(clazz)
    }

    private fun _getFactory(): ViewModelProvider.Factory {
        return viewModelFactory
            ?: ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    }

    fun setViewModelFactory(factory: ViewModelProvider.Factory) {
        this.viewModelFactory = factory
    }
}
