/*
 * A shared no-argument function whose invocation does nothing at all.
 */
package com.sydanor.app.ui.page.main

object EmptySingleDeviceAction:()->Unit{
    override fun invoke() {

    }
}
