/*
 * Turns a decibel reading into a device property command and sends it over the local Wi-Fi TCP
 * link and through the server. A timestamp on the channel implementation throttles the sends, so a
 * reading that arrives within 300 ms of the last send is dropped.
 */
package com.sydanor.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.lan.tcp.SnManage

internal class CollectDecibelsValueHandler (
    private val impl: WifiBleMpaas.MpaasChannelImpl,
    private val mpaas: WifiBleMpaas
): (Int) -> Unit {
    override fun invoke(it: Int) {
        // Send at most once every 300 ms
        if (System.currentTimeMillis() - impl.time >= 300) {
            // The timestamp is stored before the device check, so a call with no current device
            // still starts a new 300 ms window.
            impl.time = System.currentTimeMillis()

            val sn = SnManage.createSn()
            // These attribute ids match the keys of the data object below. Only attribute 5
            // depends on the reading; the others are fixed.
            val list = listOf(2, 3, 4, 5, 6)
            // Each unit above 30 adds 3.6, so 80 gives 180. Both ends are clamped, so
            // readings below 30 give 0.
            val atomic = ((it - 30) * 3.6).toInt()
            // Readings of 130 or more all give 360, and 129 gives 356.
            val atomicX: Int = if (atomic > 360) 360 else if (atomic < 0) 0 else atomic
            val jsonObject1 = JSONObject()
            jsonObject1["attr"] = list
            // The values are written into the JSON text and parsed here; strCmd is then built from
            // the resulting object.
            jsonObject1["data"] =
                JSONObject.parseObject("{2: 0, 3: 65535, 4:500, 5: $atomicX, 6: 1000}")
            val strCmd = jsonObject1.toString()

            val wifiBleDevice = mpaas.currentDevice
            wifiBleDevice?.apply {
                val stringCmd2: String = wifiBleDevice.getWifiToDeviceSetDevicePropertyCmd3(
                    strCmd,
                    sn
                )
                impl.sendDataToWifi(
                    stringCmd2,
                    wifiBleDevice.localhostTcpIpAddress,
                    wifiBleDevice.localhostTcpPort,
                    sn
                )
                // The server command reuses the same command body and sn as the local one.
                val stringCmd3: String =
                    wifiBleDevice.getToServerPublish(3, strCmd, sn)
                impl.sendDataToNet(
                    stringCmd3,
                    wifiBleDevice.serverTcpIpAddress,
                    wifiBleDevice.serverITcpPort,
                    sn
                )
            }
        }
    }
}
