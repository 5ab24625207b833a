/*
 * Opens the mPaaS page of the device with the stored id.
 */
package com.sydanor.app.ui.page.device

import com.sydanor.app.lib.utils.mpaas
import com.sydanor.net.device.DeviceManage

/**
 * ProductToSearchFragment 内部回调 - 打开指定设备的 mPaaS 页面
 */
class OpenDeviceMpaasAction(
        private val deviceId: String
) : () -> Unit {

    override fun invoke() {
        // If DeviceManage finds no device for the id, or the device has no mpaas, nothing opens.
        DeviceManage.findDeviceById(deviceId)?.mpaas?.open()
    }
}
