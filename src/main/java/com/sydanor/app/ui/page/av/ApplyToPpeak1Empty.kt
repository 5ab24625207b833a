/*
 * A no-op callback object: invoking it does nothing and returns Unit.
 */
package com.sydanor.app.ui.page.av

object ApplyToPpeak1Empty : () -> Unit {
    override fun invoke() {
    }
}
