/*
 * Failure callback whose invoke does nothing; a singleton Function0.
 */
package com.sydanor.app.ui.page.device.ble

object FailCallback :Function0<Unit>{
    override fun invoke() {}
}
