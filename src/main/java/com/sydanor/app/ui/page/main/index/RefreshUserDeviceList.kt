/*
 * Reloads the user's device list and ignores completion through the no-op callback.
 */
package com.sydanor.app.ui.page.main.index

suspend fun IndexFragment.refreshUserDeviceList() {
    mainVM.updateUserDeviceList(onFinally = EmptyUpdateCallback)
}
