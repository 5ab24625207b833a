/*
 * Callback that shows the fragment's loading dialog. ScanResultHandler runs it as onStart.
 */
package com.sydanor.app.ui.page.device

/**
 * ProductToSearchFragment 内部回调 - 显示加载框
 */
class ShowLoadingDialogAction(
        private val fragment: ProductToSearchFragment
) : () -> Unit {

    override fun invoke() {
        fragment.showLoadingDialog()
    }
}
