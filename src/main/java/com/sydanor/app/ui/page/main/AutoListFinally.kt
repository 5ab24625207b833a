/*
 * Wraps a callback so that invoking this object simply runs onFinally.
 */
package com.sydanor.app.ui.page.main

class AutoListFinally(private val onFinally:()->Unit):()->Unit{
    override fun invoke() {
        onFinally.invoke()
    }
}
