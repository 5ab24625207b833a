package com.sydanor.net.utils.checker

import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.net.api.NetApi

object UdpBoardcastChecker :IChecker {

    override fun onAppDeamonCheck() {
        NetApi.wifiUdpServer.startSearchDevices()
    }

    override fun isHandleChecker(): Boolean {
        //网络为wifi
        return NetStatusManager.netType == NetType.WIFI
    }
}
