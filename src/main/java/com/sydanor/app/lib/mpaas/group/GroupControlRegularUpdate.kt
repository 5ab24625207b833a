/*
 * Saves a group timing setting through the repository, then pushes the matching property command
 * to the Wi-Fi devices of the current group. The device sends only start after the repository call
 * completes. Each WifiBleDevice or SingleWifiDevice gets the command over its local connection and
 * through the server, all under one serial number.
 */
package com.sydanor.app.lib.mpaas.group

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.Repository
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.tcp.SnManage
import kotlin.jvm.internal.Ref

/**
 * The msgStr parameter is the payload stored by the repository, while the command sent to devices
 * is rebuilt from attr, parseArray and jsonData.
 */
internal suspend fun groupControlRegularUpdate(
    mpaas: WifiGroupMpaas,
    msgStr: String,
    attr: Ref.ObjectRef<List<Int>>,
    parseArray: List<Int>,
    jsonData: String,
    impl: WifiGroupMpaas.MpaasChannelImpl
    ) {
        // The awaited result is not used. If the await throws, no device receives a command.
        Repository.globalRepository.toGroupTiming(mpaas.device.deviceId.toString(),msgStr)
            .await().let {
                val msg=JSONObject()
                // The attribute list is read from the shared reference at send time, so whatever
                // value it holds then is what gets sent.
                msg.put("attr", attr.element)
                val data=JSONObject()
                // Only the first attribute id becomes a data key, even when attr lists several; an
                // empty parseArray throws here.
                data.put(parseArray[0].toString(), jsonData)
                msg.put("data", data)
                // This local msgStr shadows the parameter and is the device command, not the
                // stored timing payload.
                val msgStr:String= msg.toString()
                val sn: String = SnManage.createSn()
                mpaas.currentDevice?.groupDevices?.forEach {
                    if (it is WifiBleDevice){
                        impl.sendDataToWifi(
                                it.getWifiToDeviceSetDevicePropertyCmd3(msgStr, sn),
                                it.localhostTcpIpAddress,
                                it.localhostTcpPort,
                                sn
                        )
                        impl.sendDataToNet(
                                it.getToServerPublish(3, msgStr, sn),
                                it.serverTcpIpAddress,
                                it.serverITcpPort,
                                sn
                        )
                    }else if (it is SingleWifiDevice){
                        impl.sendDataToWifi(
                                it.getWifiToDeviceSetDevicePropertyCmd3(msgStr, sn),
                                it.localhostTcpIpAddress,
                                it.localhostTcpPort,
                                sn
                        )
                        impl.sendDataToNet(
                                it.getToServerPublish(3, msgStr, sn),
                                it.serverTcpIpAddress,
                                it.serverITcpPort,
                                sn
                        )
                    }
                }
            }
    }
