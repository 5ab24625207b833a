/*
 * Receives a string map and does nothing with it.
 */
package com.sydanor.app.lib.mpaas

internal object SendDataToNetMapReceiver : ((Map<String, String>) -> Unit) {
    override fun invoke(p1: Map<String, String>) {
    }

}
