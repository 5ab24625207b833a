package com.sydanor.app.ui.page.main.index

/**
 * Closes the fragment's loading dialog; as onFinally it runs after success or failure.
 */
class RemoveGroupHideLoading(private val fragment: DeviceListFragment) : () -> Unit {
    override fun invoke() {
        fragment.hideLoadingDialog()
    }
}
