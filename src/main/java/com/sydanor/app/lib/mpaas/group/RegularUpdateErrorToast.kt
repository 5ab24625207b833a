/*
 * Error callback that shows a throwable's message as a toast; a null message shows as null.
 */
package com.sydanor.app.lib.mpaas.group

import com.hjq.toast.ToastUtils

internal object RegularUpdateErrorToast : Function1<Throwable, Unit> {
        override fun invoke(e: Throwable) {
                ToastUtils.show(e.message.toString())
        }
}
