/*
 * Awaiting this awaits the source JSON object, then converts each element of its "missions" array
 * into a MissionsPo.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.MissionsPo
import rxhttp.IAwait

class AutoListByIdAwait(private val source: IAwait<JSONObject>) :
    IAwait<List<MissionsPo>> {
    override suspend fun await(): List<MissionsPo> {
        return source.await().getJSONArray("missions").toJavaList(MissionsPo::class.java)
    }
}
