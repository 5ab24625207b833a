/*
 * Waits two seconds on the IO dispatcher, then dismisses the fragment's tisDialog.
 */
package com.sydanor.app.ui.page.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ProductToSearchFragmentOnClickConfirm11(private val fragment: ProductToSearchFragment){
    suspend operator fun invoke(){
        withContext(Dispatchers.IO){
            delay(2000L)
        }
        // This runs after withContext returns, so the wait is done; the !! throws if tisDialog is
        // null.
        fragment.tisDialog!!.dismiss(true)
    }
}
