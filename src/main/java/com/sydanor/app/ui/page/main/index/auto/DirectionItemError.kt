/*
 * Shows the message of a throwable as a toast, for the direction property flow.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.hjq.toast.ToastUtils

val DirectionItemError = fun(it: Throwable) {
    ToastUtils.show(it.message)
}
