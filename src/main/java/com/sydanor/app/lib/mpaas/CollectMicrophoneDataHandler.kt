/*
 * Scales the first 12 microphone samples to byte values, packs them as hex into attribute 21, and
 * sends that command to the current device over local Wi-Fi and through the server. Sends are
 * throttled to one every 300 ms through impl.time, the same field CollectDecibelsValueHandler
 * uses.
 */
package com.sydanor.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.lan.tcp.SnManage

internal class CollectMicrophoneDataHandler(
    private val impl: WifiBleMpaas.MpaasChannelImpl,
    private val mpaas: WifiBleMpaas
): (IntArray) -> Unit {
    override fun invoke(it: IntArray) {
        // The time is captured once before the loop, and the throttle check below compares against
        // it.
        val time = System.currentTimeMillis()
        val list = arrayListOf<Int>()
        it.forEachIndexed { index, i ->
            if (index < 12) {
                // For example, 3000 gives 10 and is kept, 2999 gives 9 and becomes 0, and 76500 or
                // more gives 255.
                var atomic = i / 300
                if (atomic > 255) atomic = 255
                if (atomic < 10) atomic = 0
                list.add(atomic)
            } else {
                // Send at most once every 300 ms
                if(time - impl.time < 300) return@forEachIndexed
                impl.time = System.currentTimeMillis()

                val sn = SnManage.createSn()
                val hex = list.joinToString("") { t ->
                    Conversion.intToHexStr(t, 2)
                }
                val strCmd = JSONObject().apply {
                    this["attr"] = arrayListOf(21)
                    // Maps the key "21" to the hex string of the collected samples.
                    this["data"] = JSONObject.parseObject(
                        "{" + "\"21\"" + ":" + "\"" + hex + "\"" + "}"
                    )
                }.toString()
                val wifiBleDevice = mpaas.currentDevice
                wifiBleDevice?.apply {

                    val stringCmd2 = getWifiToDeviceSetDevicePropertyCmd3(strCmd, sn)
                    impl.sendDataToWifi(
                        stringCmd2,
                        localhostTcpIpAddress,
                        localhostTcpPort,
                        sn
                    )

                    val stringCmd3 = getToServerPublish(3, strCmd, sn)
                    impl.sendDataToNet(stringCmd3, serverTcpIpAddress, serverITcpPort, sn)
                }
            }
        }
    }
}
