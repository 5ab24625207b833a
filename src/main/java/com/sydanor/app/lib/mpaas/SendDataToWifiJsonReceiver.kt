/*
 * Receives a fastjson JSONObject and ignores it.
 */
package com.sydanor.app.lib.mpaas

import com.alibaba.fastjson.JSONObject

internal object SendDataToWifiJsonReceiver : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
    }
}
