/*
 * A no-op callback, passed where a completion lambda is required.
 */
package com.sydanor.app.ui.page.main.index

object EmptyUpdateCallback : () -> Unit {
    override fun invoke() {}
}
