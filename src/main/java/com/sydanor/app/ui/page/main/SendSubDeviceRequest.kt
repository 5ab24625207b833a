/*
 * Asks a device for its sub-devices only when isNetGateway is true, and skips every other device.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.app.lib.utils.isNetGateway
import com.sydanor.app.lib.utils.sendGetSubDeviceMessage
import com.sydanor.net.device.abs.Device

object SendSubDeviceRequest:(Device)->Unit{
    override fun invoke(it: Device) {
        // 如果是网关，查询子设备
        if(it.isNetGateway()) it.sendGetSubDeviceMessage()
    }
}
