/*
 * Awaits the wrapped JSON request, then converts the object's "list" array into DeviceModelPo
 * instances and returns them as one list.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.DeviceModelPo
import rxhttp.IAwait

class GetAllDeviceModelAwait(private val source: IAwait<JSONObject>): IAwait<List<DeviceModelPo>> {
    override suspend fun await(): List<DeviceModelPo> {
        val string = source.await().getJSONArray("list").toJavaList(DeviceModelPo::class.java)
        return string
    }
}
