/*
 * Suspends the calling coroutine for one second without blocking its thread.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

suspend fun waitMicStatusLong() {
    delay(1000)
}
