/*
 * A Boolean callback that calls the fragment's updateBleBottomUI on the calling thread.
 */
package com.sydanor.app.ui.page.device

class BleBottomUiUpdaterTwo(private val fragment: ProductToSearchFragment) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
            with(fragment) { updateBleBottomUI() }
    }
}
