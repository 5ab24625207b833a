/*
 * A no-argument callback that shows the fragment's loading dialog.
 */
package com.sydanor.app.ui.page.main.index.auto

class ShowLoadingDialog(private val fragment: AutoInfoFragment) : () -> Unit {
    override fun invoke() {
        fragment.showLoadingDialog()
    }
}
