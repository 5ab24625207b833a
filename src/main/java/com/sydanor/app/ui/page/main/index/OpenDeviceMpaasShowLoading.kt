package com.sydanor.app.ui.page.main.index

/**
 * onStart hook for OpenDeviceMpaasAction; shows the fragment's loading dialog before removal
 * begins.
 */
class OpenDeviceMpaasShowLoading(private val fragment: DeviceListFragment) : () -> Unit {
    override fun invoke() {
        fragment.showLoadingDialog()
    }

}
