/*
 * A no-argument callback that does nothing when invoked.
 */
package com.sydanor.app.ui.page.main.index.auto

object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
