/*
 * Reads the data object under msg from a Wi-Fi message, with null-safe access at both levels.
 */
package com.sydanor.app.ui.page.av

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.abs.Device

object ApplyToPpeakWifiCallback: (JSONObject, Device) -> Unit {
    override fun invoke(params: JSONObject, dev: Device) {
        val source = params.getJSONObject("msg")?.getJSONObject("data")
    }
}
