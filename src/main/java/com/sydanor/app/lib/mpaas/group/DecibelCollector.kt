/*
 * Turns each microphone decibel reading into a property command and sends it to the Wi-Fi devices
 * of the current group, at most once per 200 ms. The channel's shared time field does the
 * throttling, and readings that arrive in between are dropped. Each accepted reading becomes one
 * JSON message for attributes 2 to 6. That message is sent to every WifiBleDevice or
 * SingleWifiDevice twice, once over the local connection and once through the server.
 */
package com.sydanor.app.lib.mpaas.group

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.tcp.SnManage

internal class DecibelCollector(
    private val impl: WifiGroupMpaas.MpaasChannelImpl,
    private val mpaas: WifiGroupMpaas
) : Function1<Int, Unit> {

        /**
         * Called with the decibel level; it returns nothing, and all its work is the sends it
         * triggers.
         */
        override fun invoke(num: Int) {
                // Send at most once every 200 ms
                if ((System.currentTimeMillis() - impl.time) >= 200) {
                        // The timestamp is updated before the device list is checked, so a reading
                        // still starts a new 200 ms window when there is no group to send to.
                        impl.time = System.currentTimeMillis()
                        // One serial number is shared by every local and server send made for this
                        // reading.
                        val sn: String = SnManage.createSn()
                        val attr =listOf(2,3,4,5,6)
                        // Scale the decibel level into the value of attribute 5, capped at 360
                        val data = (((num-30)*3.6).toInt()).let { if (it > 360) 360 else if (it < 0) 0 else it }
                        val msg=JSONObject()
                        msg.put("attr", attr)
                        // Attributes 2, 3, 4 and 6 always carry the same fixed numbers; only
                        // attribute 5 changes with the reading.
                        msg.put("data", JSONObject.parseObject("{2: 0, 3: 65535, 4:500, 5: $data, 6: 1000}"))
                        val msgStr:String= msg.toString()
                        // If there is no current device or group list, nothing is sent. Devices of
                        // any other type are skipped.
                        mpaas.currentDevice?.groupDevices?.forEach {
                                // Each device gets the command both over the local network and through the server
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
}
