/*
 * Awaits the wrapped JSON request, then converts the object's "list" array into DeviceModelV2Po
 * instances and returns them as one list.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import rxhttp.IAwait

class GetAllDeviceModelV2Await(private val source: IAwait<JSONObject>): IAwait<List<DeviceModelV2Po>> {
    override suspend fun await(): List<DeviceModelV2Po> {
        val string = source.await().getJSONArray("list").toJavaList(DeviceModelV2Po::class.java)
        return string
    }
}
