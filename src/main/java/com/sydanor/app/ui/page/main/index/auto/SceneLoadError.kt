/*
 * Shows the message of a throwable as a toast, for the scene loading flow.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.hjq.toast.ToastUtils

val SceneLoadError = fun(it:Throwable) {
    ToastUtils.show(it.message);
}
