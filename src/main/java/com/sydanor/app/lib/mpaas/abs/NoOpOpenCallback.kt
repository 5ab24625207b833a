/*
 * Empty open callback for callers that need no notice when install succeeds.
 */
package com.sydanor.app.lib.mpaas.abs

internal object NoOpOpenCallback : () -> Unit {
    override fun invoke() {}
}
