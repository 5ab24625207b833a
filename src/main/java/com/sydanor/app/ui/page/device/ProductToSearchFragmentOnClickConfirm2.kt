/*
 * No-argument callback whose empty body has no effect when invoked.
 */
package com.sydanor.app.ui.page.device

object ProductToSearchFragmentOnClickConfirm2:()->Unit {
    override fun invoke() {
    }
}
