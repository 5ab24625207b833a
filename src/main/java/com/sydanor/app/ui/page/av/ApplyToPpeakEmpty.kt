/*
 * A no-op callback object: invoking it does nothing and returns Unit.
 */
package com.sydanor.app.ui.page.av

object ApplyToPpeakEmpty : () -> Unit {
    override fun invoke() {
    }
}
