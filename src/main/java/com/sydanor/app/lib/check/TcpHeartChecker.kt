/*
 * Sends TCP keep-alive heartbeats to the servers behind WiFi and WiFi-BLE devices.
 * onAppDeamonCheck starts a pass no more than once every 45 seconds. A pass skips any server that
 * has sent a message within the last 50 seconds. mapIpCache holds "ip:port" keys, so a server
 * shared by several devices gets only one heartbeat per pass, and the cache is emptied when the
 * pass ends.
 */
package com.sydanor.app.lib.check

import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.net.api.NetApi
import com.sydanor.net.api.abs.sendMessage
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice

object TcpHeartChecker : IChecker {


    private var lastSendTime: Long = 0

    private val mapIpCache: MutableList<String> = mutableListOf()

    override fun onAppDeamonCheck() {


        // lastSendTime starts at 0, so the first check always sends.
        if (System.currentTimeMillis() - lastSendTime < 45 * 1000L) {
            return
        }

        sendTcpHeart()

    }

    /**
     * Calling this directly skips the 45-second throttle, but it still resets lastSendTime.
     */
    fun sendTcpHeart() {
        DeviceManage.forEachDevice(DeviceNetType.WIFI, DeviceNetType.WIFI_BLE) {
            when (it) {
                is TcpNetAction -> {
                    when (it) {
                        is WifiBleDevice, is SingleWifiDevice -> {
                            if (mapIpCache.contains(it.serverTcpIpAddress + ":" + it.serverITcpPort)) {
                                return@forEachDevice
                            }
                            val lastitime =
                                NetApi.getLastAcceptServerMessageTime(it.serverTcpIpAddress, it.serverITcpPort)

                            // server was heard from recently, no heartbeat needed yet
                            if (System.currentTimeMillis() - lastitime < (50 * 1000L)) {
                                // For example, with the last server message 30 seconds ago, 30000
                                // < 50000, so no heartbeat goes out.
                                return@forEachDevice
                            }

                            // With no sender set, nothing is sent, yet the address is still cached
                            // for this pass.
                            NetApi.netTcpSender?.sendMessage(
                                it.getToServerKeepHeart(),
                                ipAddress = it.serverTcpIpAddress,
                                netPort = it.serverITcpPort
                            )
                            mapIpCache.add(it.serverTcpIpAddress + ":" + it.serverITcpPort)
                        }
                    }
                }
            }

        }
        mapIpCache.clear()
        // This is set even when no heartbeat was sent, so the next pass waits the full 45 seconds.
        lastSendTime = System.currentTimeMillis()
    }

    override fun isHandleChecker(): Boolean =
        NetStatusManager.isEnableToInternet && (DeviceManage.getDeviceNum(DeviceNetType.WIFI_BLE) + DeviceManage.getDeviceNum(DeviceNetType.WIFI) > 0)
}
