/*
 * Runs tisDialogDelay on the IO dispatcher, then dismisses tisDialog on the caller's context.
 */
package com.sydanor.app.ui.page.main.index

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun IndexFragment.dismissTisDialog() {
    withContext(Dispatchers.IO) {
        tisDialogDelay()
    }
    tisDialog!!.dismiss(true)
}
