/*
 * A shared function value that does nothing when invoked.
 */
package com.sydanor.app.ui.page.device

internal object ShortcutNoOp : () -> Unit {
    override fun invoke() {

    }
}
