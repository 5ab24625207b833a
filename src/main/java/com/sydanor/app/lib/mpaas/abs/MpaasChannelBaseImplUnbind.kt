package com.sydanor.app.lib.mpaas.abs

import app.sydanor.app.R
import com.sydanor.app.lib.repository.Repository
import com.sydanor.common.utils.getResString
import com.hjq.toast.ToastUtils

/**
 * Unbinds the device on the server, then locally, and closes the tiny app.
 */
suspend fun Mpaas.unbindDevice(impl: Mpaas.MpaasChannelBaseImpl) {
    Repository.globalRepository.apply {
        // Throws before any server call if deviceId or deviceKey is null.
        toUnbindDevice(device.deviceId!!, device.deviceKey!!).await().apply {
            // Runs only after the server call returns, so the local unbind follows it.
            device.unbind()
            ToastUtils.show(getResString(R.string.app_text10))
            impl.close()
        }
    }
}
