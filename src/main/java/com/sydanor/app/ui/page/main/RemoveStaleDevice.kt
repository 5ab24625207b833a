/*
 * Decides whether a local device is stale. ZigBee offline sub-devices are kept, as is any deviceId
 * found in the share, bind or local lists. A device that passes all of these checks is removed
 * from DeviceManage and unbound, but only when it is also absent from the group list.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.app.lib.http.pojo.UserDevicesPo
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.app.lib.utils.isZigBeeOfflineSubDevice
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device

class RemoveStaleDevice(private val shareDevices:List<UserDevicesPo.DevicePo>,
                        private val bindDevices:List<UserDevicesPo.DevicePo>,
                        private val localDevices:List<LocalDevicePo>,
                        private val groupDevices:List<UserDevicesPo.DeviceGroupPo>):(Device)->Unit {
    override fun invoke(device: Device) {
        if(device.isZigBeeOfflineSubDevice()){
            // zigbee 离线 设备不删除
            return
        }
        var arr = shareDevices
        if(arr.any { it.deviceId == device.deviceId}) {
            return
        }

        arr = bindDevices
        if(arr.any { it.deviceId == device.deviceId }) {
            return
        }

        if( localDevices.any { it.deviceId == device.deviceId }) {
            return
        }
        // A device listed only in groupDevices is kept. For example, an id found in none of the
        // four lists leads to rmDevice and then unbind.
        if(!groupDevices.any { it.deviceId == device.deviceId }) {
            DeviceManage.rmDevice(device)
            device.unbind()
        }
    }
}
