/*
 * An error callback that shows the throwable's message as a toast.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.hjq.toast.ToastUtils

object ShowErrorToast : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        ToastUtils.show(it.message)
    }

}
