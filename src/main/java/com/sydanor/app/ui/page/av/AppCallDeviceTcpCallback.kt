/*
 * Handles a TCP server message for a device by parsing its "message" text as JSON. When msg.data
 * holds an integer under key "112", it sets the shared isReceive flag and starts that mode on the
 * activity.
 */
package com.sydanor.app.ui.page.av

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.abs.Device

import kotlin.jvm.internal.Ref

class AppCallDeviceTcpCallback(
    private val isReceive: Ref.BooleanRef,
    private val activity: AudioVideoActivity
) : (Map<String, String>, Device) -> Unit {
    override fun invoke(params: Map<String, String>, avDevice: Device) {
        val str = params["message"]
        val jsonObject = JSONObject.parseObject(str)
        // A null parse result, or one without "msg" or "data", is skipped.
        jsonObject?.let {
            val data = it.getJSONObject("msg")?.getJSONObject("data")
            data?.getInteger("112")?.let { mode ->
                isReceive.element = true
                activity.startMode(mode)
            }
        }
    }
}
