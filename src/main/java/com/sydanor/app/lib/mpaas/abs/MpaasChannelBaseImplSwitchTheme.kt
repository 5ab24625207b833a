/*
 * Reloads the user's device list through the main view model after a theme switch.
 */
package com.sydanor.app.lib.mpaas.abs

import androidx.lifecycle.ViewModelProvider

import com.sydanor.app.init.AppInit
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner

/**
 * Refreshes the user's device list after a theme switch.
 */
fun Mpaas.MpaasChannelBaseImpl.switchTheme(){
    // Using MainViewModelStoreOwner returns the instance already stored there, if any; the empty
    // lambda ignores completion.
    ViewModelProvider(MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)).get(
        MainViewModel::class.java).updateUserDeviceList {  }
}
