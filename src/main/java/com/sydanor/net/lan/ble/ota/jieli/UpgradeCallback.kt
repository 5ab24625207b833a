/*
 * Makes every IUpgradeCallback event optional with empty default bodies, so callers passed to
 * JLOtaManage.startOTA override only the events they need.
 */
package com.sydanor.net.lan.ble.ota.jieli

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError

interface UpgradeCallback:IUpgradeCallback{
    override fun onCancelOTA(){

    }

    override fun onNeedReconnect(mac_info: String?){

    }

    override fun onStopOTA() {

    }

    override fun onProgress(progress: Int, update_progress: Float) {

    }

    override fun onStartOTA() {

    }

    override fun onError(error: BaseError?) {
    }


}
