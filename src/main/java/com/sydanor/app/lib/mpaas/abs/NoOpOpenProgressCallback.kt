/*
 * Progress callback that ignores every progress value and state it receives.
 */
package com.sydanor.app.lib.mpaas.abs

import com.sydanor.tiny.mpaas.channel.TinyOpenState

internal object NoOpOpenProgressCallback : (Int, TinyOpenState) -> Unit {
    override fun invoke(progress: Int, state: TinyOpenState) {}
}
