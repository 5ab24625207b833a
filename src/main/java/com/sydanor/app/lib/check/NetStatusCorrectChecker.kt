/*
 * While internet access is marked unavailable, each check tries to reach Config.PING_ADDRESS over
 * the current network with a 2000 ms timeout and marks access available on success.
 */
package com.sydanor.app.lib.check

import com.sydanor.common.Config
import com.sydanor.common.deamon.IChecker
import com.sydanor.common.state.manage.net.NetStatusManager
import java.io.IOException

object NetStatusCorrectChecker : IChecker {

    override fun onCheckException(e: Exception) {
        super.onCheckException(e)
    }

    @Throws(IOException::class)
    override fun onAppDeamonCheck() {
        // Only a true result sets the flag; false or null (no current network) leaves it, and this
        // checker never clears it.
        NetStatusManager.currentNetWork?.getByName(Config.PING_ADDRESS)?.isReachable(2000).let {
            if (it==true) {
                NetStatusManager.isEnableToInternet = true;
            }
        }
    }

    override fun isHandleChecker(): Boolean {
        return !NetStatusManager.isEnableToInternet
    }
}
