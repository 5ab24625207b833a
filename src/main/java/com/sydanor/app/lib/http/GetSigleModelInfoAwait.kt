/*
 * Converts the whole awaited JSON object into a DeviceInfoPo by field name; the override narrows
 * the nullable declared type to non-null.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import rxhttp.IAwait

class GetSigleModelInfoAwait(private val newAwait: IAwait<JSONObject>) : IAwait<DeviceInfoPo?> {
    override suspend fun await(): DeviceInfoPo {
        return newAwait.await().toJavaObject(DeviceInfoPo::class.java)
    }
}
