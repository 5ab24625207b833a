/*
 * A WeChat login callback that does nothing when invoked.
 */
package com.sydanor.app.ui.page.verify

object WeChatLoginNoOp : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
