/*
 * A callback that shows the fragment's loading dialog with enableBackpressed set to false.
 */
package com.sydanor.app.ui.page.main.index.auto

class ShowLoadingDialogWithFlag(private val fragment: AutoInfoFragment) : () -> Unit {

    override fun invoke() {
        fragment.showLoadingDialog(enableBackpressed = false)

    }
}
