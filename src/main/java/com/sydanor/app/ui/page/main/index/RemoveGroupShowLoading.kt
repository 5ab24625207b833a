package com.sydanor.app.ui.page.main.index

/**
 * onStart hook for RemoveEmptyGroupAction; shows the fragment's loading dialog before removal
 * begins.
 */
class RemoveGroupShowLoading(private val fragment: DeviceListFragment) : () -> Unit {
    override fun invoke() {
        fragment.showLoadingDialog()
    }

}
