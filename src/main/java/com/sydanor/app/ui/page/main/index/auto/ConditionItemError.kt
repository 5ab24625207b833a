/*
 * Shows the message of a throwable as a toast, for the condition item flow.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.hjq.toast.ToastUtils

val ConditionItemError = fun(it: Throwable) {
    ToastUtils.show(it.message);
}
