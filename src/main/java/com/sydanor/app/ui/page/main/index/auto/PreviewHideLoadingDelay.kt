/*
 * Suspending callback that waits 1500 milliseconds, then hides the fragment's loading dialog.
 */
package com.sydanor.app.ui.page.main.index.auto

import kotlinx.coroutines.delay

internal class PreviewHideLoadingDelay(private val fragment: AutoInfoFragment) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(1500)
        fragment.hideLoadingDialog()
    }
}
