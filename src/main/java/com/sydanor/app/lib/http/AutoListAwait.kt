/*
 * Adapts an awaitable JSONObject into a list of MissionsPo by converting the object's "missions"
 * array once the source completes.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.MissionsPo
import rxhttp.IAwait

class AutoListAwait(private val source: IAwait<JSONObject>) : IAwait<List<MissionsPo>> {
    override suspend fun await(): List<MissionsPo> {
        val data = source.await()
        val list = data.getJSONArray("missions").toJavaList(MissionsPo::class.java)
        return list
    }
}
