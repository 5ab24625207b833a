/*
 * A suspending function of a CoroutineScope whose invoke does no work.
 */
package com.sydanor.app.ui.page.device.ble

import kotlinx.coroutines.CoroutineScope

internal class ToConfigNetBlock6 : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
    }
}
