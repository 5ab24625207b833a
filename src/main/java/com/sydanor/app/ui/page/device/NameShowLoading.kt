/*
 * Wraps the fragment's showLoadingDialog call as a no-argument function value.
 */
package com.sydanor.app.ui.page.device

internal class NameShowLoading(
    private val fragment: DeviceDetailsFragment
) : () -> Unit {
    override fun invoke() {
        fragment.showLoadingDialog()
    }
}
