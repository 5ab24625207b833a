/*
 * Awaits the wrapped JSON result and maps each element of its "list" array to a RoomPo by field
 * name.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.RoomPo
import rxhttp.IAwait

class GetRoomListAwait(private val newAwait: IAwait<JSONObject>) : IAwait<List<RoomPo>> {
    override suspend fun await(): List<RoomPo> {
        return newAwait.await().getJSONArray("list").toJavaList(RoomPo::class.java)
    }
}
