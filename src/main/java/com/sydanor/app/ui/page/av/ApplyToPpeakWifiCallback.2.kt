/*
 * Callback over a JSON payload and device; reads the data object nested under msg.
 */
package com.sydanor.app.ui.page.av

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.abs.Device

object ApplyToPpeakWifiCallback2 : (JSONObject, Device) -> Unit {
    override fun invoke(params: JSONObject, dev: Device) {
        val msgObj = params.getJSONObject("msg")
        // The safe call skips this lookup when msg is absent.
        msgObj?.getJSONObject("data")
    }
}
