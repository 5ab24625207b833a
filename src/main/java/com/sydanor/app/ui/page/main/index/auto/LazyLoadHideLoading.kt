/*
 * Callback that hides the fragment's loading dialog each time it is invoked.
 */
package com.sydanor.app.ui.page.main.index.auto

internal class LazyLoadHideLoading(private val fragment: AutoInfoFragment) : () -> Unit {
    override fun invoke() {
        fragment.hideLoadingDialog()
    }
}
