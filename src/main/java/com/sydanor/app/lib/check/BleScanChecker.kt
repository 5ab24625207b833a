/*
 * Daemon check that restarts BLE scanning once it has stopped, while background discovery is on
 * and the app is in front, on every other qualifying check.
 */
package com.sydanor.app.lib.check

import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.isBgDiscovery
import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import com.sydanor.net.lan.ble.BleHelper

object BleScanChecker : IChecker {

    private var count :Int = 0
    private fun getCount() :Int {
        if (count>10000) {
            count = 0
        } else {
            count = count + 1
        }
        return count
    }

    override fun onCheckException(e: Exception) {
        super.onCheckException(e)
    }

    override fun onAppDeamonCheck() {
        if (!BleHelper.ble.isScanning()) {
            BleHelper.startScan()
        }
    }

    override fun isHandleChecker(): Boolean {
        // getCount runs last, so the counter advances only when the first two conditions hold;
        // after 10001 it resets to 0, which keeps the even/odd alternation.
        return Repository.globalRepository.isBgDiscovery && AppFrontStatusManager.isFront && getCount() % 2 ==0
    }
}
