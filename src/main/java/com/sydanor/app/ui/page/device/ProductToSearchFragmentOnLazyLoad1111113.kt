/*
 * Callback that hides the fragment's loading dialog each time it is invoked.
 */
package com.sydanor.app.ui.page.device

class ProductToSearchFragmentOnLazyLoad1111113(private val fragment: ProductToSearchFragment):() -> Unit {
    override fun invoke(){
        fragment.hideLoadingDialog()
    }
}
