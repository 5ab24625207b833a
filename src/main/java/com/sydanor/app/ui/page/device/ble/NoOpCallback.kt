/*
 * Singleton Function0 whose invoke does nothing, for callers needing a callback.
 */
package com.sydanor.app.ui.page.device.ble

object NoOpCallback : Function0<Unit> {
    override fun invoke() {}
}
