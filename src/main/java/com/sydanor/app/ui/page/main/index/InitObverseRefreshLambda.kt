/*
 * Used as a callback, it sets the main view model's indexIsRefresh value to false.
 */
package com.sydanor.app.ui.page.main.index

internal class InitObverseRefreshLambda(
    private val fragment: IndexFragment,
) : () -> Unit {


    override fun invoke() {
        fragment.mainVM.indexIsRefresh.value = false
    }


}
