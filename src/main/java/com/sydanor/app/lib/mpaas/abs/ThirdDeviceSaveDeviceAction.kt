package com.sydanor.app.lib.mpaas.abs

import com.sydanor.app.SydaNorApplication

/**
 * Marks the device list for update after a third-party device was saved.
 */
fun ThirdDeviceSaveDeviceAction(): () -> Unit = {
    SydaNorApplication.mainVM.setUpdateDeviceList()
}
