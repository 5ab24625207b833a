/*
 * Registers a NetStatusManager observer that passes each Boolean internet state to the model on
 * the main thread.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.common.state.manage.net.NetStatusManager

class NetWorkObserverSetup(private val model :MainViewModel):()->Unit{
    override fun invoke() {
        // 检查网络状态
        NetStatusManager.addObserverEnable{ _,obj ->
            var netEnableState = obj as Boolean
            model. mainThread(NetWorkStateUpdate(model,netEnableState))
        }
        // Reads the current state directly so the model is set even before the observer fires.
        model.setNetWorkIsToInternet(NetStatusManager.isEnableToInternet)
    }
}
