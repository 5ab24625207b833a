/*
 * Suspends the calling coroutine for 300 ms without blocking its thread.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

suspend fun waitMicStatusShort() {
    delay(300)
}
