/*
 * Reloads the user's device data into the model from a coroutine, first the room list when
 * isRefreshRoomList is set, then the grouped device list.
 */
package com.sydanor.app.ui.page.main

import kotlinx.coroutines.CoroutineScope
import rxhttp.async

class UserDeviceListUpdate(private val isRefreshRoomList: Boolean,private val model: MainViewModel){
    suspend operator  fun  invoke(scope: CoroutineScope){
        // The rooms are awaited and stored before the device list is fetched, so they are already
        // set when the devices update.
        if (isRefreshRoomList) {
            val await = model.repository.getRoomList()
            val async = await.async(scope)
            val invoke = async.await()
            model.setIndexListRooms(invoke)
        }
        val joinerAsync = model.repository.getUserGroupDeviceList()
        // 更新设备列表
        val listPo = joinerAsync.await()
        var bindList = listPo.bindDevices
        var shareList = listPo.shareDevices
        var deviceGroupPos = listPo.groupDevices
        val shareGroup = listPo.shareGroupDevices
        // All four lists from the single response are handed over together, and
        // setUpdateDeviceList runs only afterwards.
        model.updateUserDeviceList(bindList,shareList,deviceGroupPos,shareGroup)
        model.setUpdateDeviceList()
    }
}
