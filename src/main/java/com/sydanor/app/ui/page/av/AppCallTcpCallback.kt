/*
 * Handles a device's TCP message: when its "message" text parses to JSON with an integer under
 * msg.data "112", it sets the shared received flag and switches the activity into its mode.
 */
package com.sydanor.app.ui.page.av

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.abs.Device
import kotlin.jvm.internal.Ref

@Suppress("NAME_SHADOWING")
class AppCallTcpCallback(
    private val isReceive: Ref.BooleanRef,
    private val activity: AudioActivity
) : (Map<String, String>, Device) -> Unit {
    override fun invoke(params: Map<String, String>, avDevice: Device) {
        // If any level along msg.data is absent, or "112" holds no value, the block returns early
        // and neither the flag nor the activity changes.
        JSONObject.parseObject(params["message"])?.also { cwjObj ->
            val type =
                cwjObj.getJSONObject("msg")?.getJSONObject("data")?.getInteger("112")
                    ?: return@also
            isReceive.element = true
            activity.startMode()
        }
    }
}
