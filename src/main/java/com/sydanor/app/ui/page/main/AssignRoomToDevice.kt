/*
 * Gives a device the roomId of each room whose deviceIds list it, so with several matches the last
 * room wins.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.net.device.abs.Device

class AssignRoomToDevice(private val roomList: List<RoomPo>):(Device)->Unit{
    override fun invoke(it: Device) {
        roomList.forEach { po ->
            if (po.deviceIds.contains(it.deviceId))  {
                it.roomId = po.roomId
            }
        }
    }
}
