/*
 * Callback that shows the fragment's loading dialog each time it is invoked.
 */
package com.sydanor.app.ui.page.device

class ProductToSearchFragmentOnLazyLoad1111112(private val fragment: ProductToSearchFragment):() -> Unit{
    override fun invoke(){
        fragment.showLoadingDialog()
    }
}
