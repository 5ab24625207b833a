/*
 * Hides the fragment's loading dialog and then returns to MainActivity through finishToActivity,
 * with no condition checked.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.ui.page.main.MainActivity

internal class UpdataConVisibleMainLambda(
    private val fragment: BleConfigNet3Fragment
) : Function0<Unit> {

    override fun invoke() {
        fragment.hideLoadingDialog()
        //强行回到首页
        fragment.finishToActivity(MainActivity::class.java)
    }
}
