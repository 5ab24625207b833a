/*
 * Suspends the calling coroutine for 300 ms without blocking the thread.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

class MicStatusDelay300Coroutine {
    suspend fun run() {
        delay(300)
    }
}
