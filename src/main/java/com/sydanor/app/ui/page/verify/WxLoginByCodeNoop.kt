/*
 * A function object that does nothing when invoked, with the same () -> Unit type as
 * WxLoginByCodeTask.
 */
package com.sydanor.app.ui.page.verify

object WxLoginByCodeNoop : () -> Unit {
    override fun invoke() {}
}
