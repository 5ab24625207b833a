/*
 * Callback taking a list of strings; its empty body does nothing.
 */
package com.sydanor.app.ui.page.device

object ProductToSearchFragmentInitBottomUI1:(List<String>)->Unit {
    override fun invoke(it:List<String>){
    }
}
