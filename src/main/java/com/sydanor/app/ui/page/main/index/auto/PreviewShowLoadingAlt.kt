package com.sydanor.app.ui.page.main.index.auto

/**
 * Shows the loading dialog with needDelay false, unlike PreviewShowLoading.
 */
internal class PreviewShowLoadingAlt(private val fragment: AutoInfoFragment) : () -> Unit {
    override fun invoke() {
        fragment.showLoadingDialog(needDelay = false)
    }
}
