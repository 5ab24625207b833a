/*
 * Handles an already parsed JSONObject the same way as the TCP callback. When msg.data holds an
 * integer under "112", it sets isReceive and passes that mode to activity.startMode.
 */
package com.sydanor.app.ui.page.av

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.abs.Device

import kotlin.jvm.internal.Ref

class AppCallDeviceWifiCallback(
    private val isReceive: Ref.BooleanRef,
    private val activity: AudioVideoActivity
) : (JSONObject, Device) -> Unit {
    override fun invoke(params: JSONObject, dev: Device) {
        val jsonObject = params.getJSONObject("msg")
        jsonObject?.let {

            val data = it.getJSONObject("data")
            data.getInteger("112")?.let { mode ->
                isReceive.element = true
                activity.startMode(mode)
            }
        }
    }
}
