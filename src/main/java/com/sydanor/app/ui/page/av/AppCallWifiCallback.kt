/*
 * Does the same check for an already parsed Wi-Fi message: an integer under msg.data "112" marks
 * the call received and starts the activity's mode.
 */
package com.sydanor.app.ui.page.av

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.abs.Device
import kotlin.jvm.internal.Ref

@Suppress("NAME_SHADOWING")
class AppCallWifiCallback(
    private val isReceive: Ref.BooleanRef,
    private val activity: AudioActivity
) : (JSONObject, Device) -> Unit {
    override fun invoke(params: JSONObject, dev: Device) {
        params.getJSONObject("msg")?.also { cwjObj ->
            val type =
                cwjObj.getJSONObject("data").getInteger("112") ?: return@also
            // The flag is a shared Ref, so the code that created this callback sees the change.
            isReceive.element = true
            activity.startMode()
        }
    }
}
