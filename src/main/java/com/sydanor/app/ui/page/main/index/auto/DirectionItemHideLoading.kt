/*
 * No-argument callback that hides the given fragment's loading dialog when invoked.
 */
package com.sydanor.app.ui.page.main.index.auto

class DirectionItemHideLoading(private val fragment: AutoInfoFragment):Function0<Unit> {
    override fun invoke() {
        fragment.hideLoadingDialog();
    }
}
