/*
 * Pauses the calling coroutine for 1000 ms; cancellation ends the wait early.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

class ShowTisDialogDelayCoroutine {
    suspend fun run() {
        delay(1000)
    }
}
