/*
 * Singleton function taking a string map whose invoke ignores it entirely.
 */
package com.sydanor.app.lib.mpaas.group

object SendDataToNetHeaders : (Map<String, String>) -> Unit {
    override fun invoke(p1: Map<String, String>) {
    }
}
