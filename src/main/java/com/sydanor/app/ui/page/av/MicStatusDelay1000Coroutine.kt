/*
 * Suspends the calling coroutine for 1000 ms, leaving its thread free.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

class MicStatusDelay1000Coroutine {
    suspend fun run() {
        delay(1000)
    }
}
