/*
 * Applies one internet state to the model, then logs it through CrashUtils.put with a timestamp
 * key and the current netType.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.app.lib.utils.CrashUtils
import com.sydanor.common.state.manage.net.NetStatusManager

class NetWorkStateUpdate(private val model: MainViewModel,private val enableToInternet:Boolean):()->Unit{
    override fun invoke() {
        model.setNetWorkIsToInternet(enableToInternet)
        CrashUtils.put("${System.currentTimeMillis()}->","是否有网:${enableToInternet} ${NetStatusManager.netType}")
    }
}
