/*
 * Error callback that shows the throwable's message as a toast.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.hjq.toast.ToastUtils

internal object PreviewErrorToast : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        ToastUtils.show(error.message)
    }
}
