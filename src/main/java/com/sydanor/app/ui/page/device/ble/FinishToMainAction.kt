/*
 * Callback that hides the fragment's loading dialog, then calls finishToActivity to return to
 * MainActivity.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.ui.page.main.MainActivity

internal class FinishToMainAction(
    private val fragment: BleConfigNet2Fragment
) : () -> Unit {

    override fun invoke() {
        fragment.hideLoadingDialog()
        fragment.finishToActivity(MainActivity::class.java)
    }

}
