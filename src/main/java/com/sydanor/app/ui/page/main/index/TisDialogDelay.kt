/*
 * Suspends for two seconds before a tip is closed.
 */
package com.sydanor.app.ui.page.main.index

import kotlinx.coroutines.delay

suspend fun tisDialogDelay() {
    delay(2000) //延迟2秒关闭提示
}
