/*
 * Singleton no-argument function object whose invocation has no effect at all.
 */
package com.sydanor.app.ui.page.av

object ApplyToStopSpeakingEmptyLambda5 : () -> Unit {
    override fun invoke() {}
}
