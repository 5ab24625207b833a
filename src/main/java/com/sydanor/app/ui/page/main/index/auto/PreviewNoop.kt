/*
 * Function object that takes nothing, returns nothing and does nothing.
 */
package com.sydanor.app.ui.page.main.index.auto

internal object PreviewNoop : () -> Unit {
    override fun invoke() {}
}
