/*
 * Awaits a JSON object and returns only its "list" array, with each element mapped to a RoomPo by
 * fastjson; every other field is discarded.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.RoomPo
import rxhttp.IAwait

class RoomListAwait(private val source: IAwait<JSONObject>) : IAwait<List<RoomPo>> {
    override suspend fun await(): List<RoomPo> {
        val result = source.await()
        return result.getJSONArray("list").toJavaList(RoomPo::class.java)
    }
}
