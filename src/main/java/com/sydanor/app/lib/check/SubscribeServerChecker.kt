/*
 * Sends a subscribe-server request to each TCP-capable device that is online but not yet
 * subscribed, running only with internet access and at least one WIFI or WIFI_BLE device
 * registered.
 */
package com.sydanor.app.lib.check

import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.utils.sendSubscribeServer

object SubscribeServerChecker : IChecker {

    override fun onCheckException(e: Exception) {
        super.onCheckException(e)
    }

    override fun onAppDeamonCheck() {
        //wifi 订阅
        DeviceManage.forEachDevice {
            if (it is TcpNetAction) {
                if (it.checkOnline == 1 && !it.checkSubscribeServer) {
                    it.sendSubscribeServer()
                }
            }
        }
    }

    override fun isHandleChecker(): Boolean {
        return NetStatusManager.isEnableToInternet && (DeviceManage.getDeviceNum(DeviceNetType.WIFI)
                + DeviceManage.getDeviceNum(DeviceNetType.WIFI_BLE) > 0)
    }
}
