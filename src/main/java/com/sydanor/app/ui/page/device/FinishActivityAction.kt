/*
 * Finishes the fragment's host activity when invoked. It does nothing once activity is null.
 */
package com.sydanor.app.ui.page.device

/**
 * ProductToSearchFragment 内部回调 - 关闭所在 Activity
 */
class FinishActivityAction(
        private val fragment: ProductToSearchFragment
) : () -> Unit {

    override fun invoke() {
        fragment.activity?.finish()
    }
}
