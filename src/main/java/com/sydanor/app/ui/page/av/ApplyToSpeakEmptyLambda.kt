/*
 * Singleton no-argument callback; each invocation does nothing and returns Unit.
 */
package com.sydanor.app.ui.page.av

object ApplyToSpeakEmptyLambda : () -> Unit {
    override fun invoke() {}
}
