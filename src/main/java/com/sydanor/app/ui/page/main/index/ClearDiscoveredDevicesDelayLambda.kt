/*
 * Suspends the calling coroutine for two seconds, then returns with no other effect.
 */
package com.sydanor.app.ui.page.main.index

import kotlinx.coroutines.delay

internal suspend fun clearDiscoveredDevicesDelayLambda() {
    delay(2000)
}
