/*
 * Serves one ViewModelStore held by a singleton, so every fragment that uses this owner gets the
 * same shared ViewModel instances.
 */
package com.sydanor.app.ui.page.main

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

object MainViewModelStoreOwner : ViewModelStoreOwner {
    /**
     * 这个是用于通过fragment获取到ViewModel(总ViewModel)的
     * 生命周期同app
     */
    private val mStore = ViewModelStore()

    override fun getViewModelStore(): ViewModelStore {
        return mStore
    }
}
