/*
 * A suspend extension on CoroutineScope with an empty body, so it returns immediately.
 */
package com.sydanor.app.ui.page.device.ble

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.toAddSingleBleDeviceDone() {
}
