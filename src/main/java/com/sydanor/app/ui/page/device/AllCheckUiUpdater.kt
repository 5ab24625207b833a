/*
 * A Boolean callback that, when true, launches updateAllCheckUI on the main dispatcher inside the
 * fragment's viewScope.
 */
package com.sydanor.app.ui.page.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Because the work is launched in viewScope, the refresh is tied to that scope's lifetime instead
 * of running directly on the caller's thread.
 */
class AllCheckUiUpdater(private val fragment: ProductToSearchFragment) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        with(fragment) { viewScope.launch(Dispatchers.Main) { if (show) updateAllCheckUI() } }
    }
}
