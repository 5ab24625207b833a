package com.sydanor.app.ui.page.main.index.auto

/**
 * Shows the loading dialog with default arguments, as PreviewShowLoading does.
 */
internal class PreviewShowLoadingAlt(private val fragment: AutoInfoFragment) : () -> Unit {
    override fun invoke() {
        fragment.showLoadingDialog()
    }
}
