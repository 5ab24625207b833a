package com.sydanor.app.ui.page.main.index

import com.hjq.toast.ToastUtils

/**
 * Shows a throwable's message as a toast; the message may be null.
 */
data object ShowErrorToast : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        ToastUtils.show(error.message)
    }
}
