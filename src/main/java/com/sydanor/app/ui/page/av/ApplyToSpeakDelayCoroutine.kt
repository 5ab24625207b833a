/*
 * Suspends the calling coroutine for 2000 ms without blocking its thread.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

class ApplyToSpeakDelayCoroutine {
    suspend fun run() {
        delay(2000)
    }
}
