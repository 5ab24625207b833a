/*
 * Wraps a callback so that invoking this object runs onFinally once per call.
 */
package com.sydanor.app.ui.page.main

class SceneListFinallyAction(private val onFinally:()->Unit):()->Unit{
    override fun invoke() {
        onFinally.invoke()
    }
}
