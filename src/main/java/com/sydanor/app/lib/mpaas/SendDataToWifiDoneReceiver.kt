/*
 * Empty completion callback: invoking it does nothing.
 */
package com.sydanor.app.lib.mpaas

internal object SendDataToWifiDoneReceiver : (() -> Unit) {
    override fun invoke() {
    }

}
