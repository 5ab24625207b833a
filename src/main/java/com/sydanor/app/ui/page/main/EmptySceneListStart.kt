/*
 * A shared no-argument function whose invocation does nothing at all.
 */
package com.sydanor.app.ui.page.main

object EmptySceneListStart:()->Unit{
    override fun invoke() {}
}
