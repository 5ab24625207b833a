/*
 * Callback that hides the fragment's loading dialog. ScanResultHandler runs it as onFinally.
 */
package com.sydanor.app.ui.page.device

/**
 * ProductToSearchFragment 内部回调 - 隐藏加载框
 */
class HideLoadingDialogAction(
        private val fragment: ProductToSearchFragment
) : () -> Unit {

    override fun invoke() {
        fragment.hideLoadingDialog()
    }
}
