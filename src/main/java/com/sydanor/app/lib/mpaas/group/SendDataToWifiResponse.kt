/*
 * Singleton function taking a fastjson JSONObject whose invoke ignores it and does nothing.
 */
package com.sydanor.app.lib.mpaas.group

import com.alibaba.fastjson.JSONObject

object SendDataToWifiResponse : (com.alibaba.fastjson.JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
    }
}
