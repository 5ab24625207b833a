/*
 * A login callback that does nothing when invoked.
 */
package com.sydanor.app.ui.page.verify

object LoginNoOp : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
