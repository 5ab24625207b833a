/*
 * Pauses the calling coroutine for 2000 ms; cancellation ends the wait early.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

class ShowTisDialogMisDelayCoroutine {
    suspend fun run() {
        delay(2000)
    }
}
