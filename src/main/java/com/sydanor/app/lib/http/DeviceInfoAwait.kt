/*
 * Awaits a JSONObject and converts the entire object into a DeviceInfoPo, without first unwrapping
 * any nested key.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import rxhttp.IAwait

class DeviceInfoAwait(private val source: IAwait<JSONObject>) : IAwait<DeviceInfoPo> {
    override suspend fun await(): DeviceInfoPo {
        val data = source.await()
        val po = data.toJavaObject(DeviceInfoPo::class.java)
        return po
    }
}
