/*
 * Singleton no-argument function whose invoke body is empty, so calling it does nothing.
 */
package com.sydanor.app.lib.mpaas.group

object SendDataToNetComplete : () -> Unit {
    override fun invoke() {
    }
}
