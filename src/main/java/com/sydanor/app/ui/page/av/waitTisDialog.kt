/*
 * Suspends the calling coroutine for two seconds without blocking its thread.
 */
package com.sydanor.app.ui.page.av

import kotlinx.coroutines.delay

suspend fun waitTisDialog() {
    delay(2000)
}
