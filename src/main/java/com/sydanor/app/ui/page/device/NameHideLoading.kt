/*
 * Wraps the fragment's hideLoadingDialog call as a no-argument function value.
 */
package com.sydanor.app.ui.page.device

internal class NameHideLoading(
    private val fragment: DeviceDetailsFragment
) : () -> Unit {
    override fun invoke() {
        fragment.hideLoadingDialog()
    }
}
