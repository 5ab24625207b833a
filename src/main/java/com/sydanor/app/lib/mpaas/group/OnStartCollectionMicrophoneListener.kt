/*
 * Scales the first twelve samples into the range 0 to 255 and, at most once per call and once per
 * 100 ms tracked by impl.time, hex-encodes them as attribute 21. It sends that payload to every
 * WifiBleDevice or SingleWifiDevice in the group of mpaas.currentDevice, both over local TCP and
 * to the server.
 */
package com.sydanor.app.lib.mpaas.group

import com.alibaba.fastjson.JSONObject
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.tcp.SnManage

class OnStartCollectionMicrophoneListener(
    private val impl: WifiGroupMpaas.MpaasChannelImpl,
    private val mpaas: WifiGroupMpaas
) : (IntArray) -> Unit {
    override fun invoke(data: IntArray) {
        val currentTimeMillis = System.currentTimeMillis()
        val ss: MutableList<Int> = ArrayList()
        for ((baseIndex, b) in data.withIndex()) {
            if (baseIndex < 12) { //前12个数值
                // Integer division, then clamping: 2999 gives 9 and becomes 0, 3000 gives 10, and
                // 90000 gives 300 and becomes 255.
                var d = b / 300
                if (d > 255) {
                    d = 255
                }
                if (d < 10) {
                    d = 0
                }
                ss.add(d)
                continue
            }
            // currentTimeMillis is read once before the loop, so after one send updates impl.time,
            // later indices in the same call are skipped. Arrays of twelve or fewer values never
            // send.
            if (currentTimeMillis - impl.time < 100) {
                continue //大于100毫秒发一次数据
            }
            impl.time = System.currentTimeMillis()
            // 每个数值转换为两位16进制, 比如 9--> 09 ，10-->0A
            var replace = ""
            for (integer in ss) {
                replace += Conversion.intToHexStr(integer, 2)
            }
            val atr = ArrayList<Int>()
            atr.add(21)
            val ate = JSONObject()
            ate.put("attr", atr)
            // The resulting payload is {"attr":[21],"data":{"21":"<hex>"}}, with the hex text
            // stored as a JSON string value.
            ate.put("data", JSONObject.parseObject("{\"21\":\"$replace\"}"))
            val json2 = ate.toString()

            // One sequence number is shared by every device and by both transports in this send.
            val sn = SnManage.createSn()
            val groupDevice = mpaas.currentDevice
            if (groupDevice != null) {
                val devices = groupDevice.groupDevices
                if (devices != null) {
                    // Devices of any other type receive nothing.
                    for (device in devices) {
                        if (device is WifiBleDevice) {
                            impl.sendDataToWifi(
                                device.getWifiToDeviceSetDevicePropertyCmd3(
                                    json2, sn
                                ), device.localhostTcpIpAddress, device.localhostTcpPort, sn
                            )
                            impl.sendDataToNet(
                                device.getToServerPublish(
                                    3, json2, sn
                                ), device.serverTcpIpAddress, device.serverITcpPort, sn
                            )
                        } else if (device is SingleWifiDevice) {
                            impl.sendDataToWifi(
                                device.getWifiToDeviceSetDevicePropertyCmd3(
                                    json2, sn
                                ), device.localhostTcpIpAddress, device.localhostTcpPort, sn
                            )
                            impl.sendDataToNet(
                                device.getToServerPublish(
                                    3, json2, sn
                                ), device.serverTcpIpAddress, device.serverITcpPort, sn
                            )
                        }
                    }
                }
            }
        }
    }
}
