/*
 * A suspend function object over a CoroutineScope whose invoke returns immediately.
 */
package com.sydanor.app.ui.page.device.ble

import kotlinx.coroutines.CoroutineScope

internal class ToConfigNetLambda8() : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

    }
}
