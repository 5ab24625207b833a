/*
 * Singleton no-argument callback; calling it performs no work and returns Unit.
 */
package com.sydanor.app.ui.page.av

object ApplyToStopSpeakingEmptyLambda8 : () -> Unit {
    override fun invoke() {}
}
