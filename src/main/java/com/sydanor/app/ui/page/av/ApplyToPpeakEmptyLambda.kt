package com.sydanor.app.ui.page.av

/**
 * No-op callback for places that require a () -> Unit argument.
 */
object ApplyToPpeakEmptyLambda : () -> Unit {
    override fun invoke() {}
}
