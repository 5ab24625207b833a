/*
 * Empty completion callback: invoking it does nothing.
 */
package com.sydanor.app.lib.mpaas

internal object SendDataToNetDoneReceiver : (() -> Unit) {
    override fun invoke() {
    }
}
