/*
 * Adapts an awaitable JSONObject into a list of CityPo by converting the object's "cities" array
 * once the source completes.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CityPo
import rxhttp.IAwait

class CityListAwait(private val source: IAwait<JSONObject>) : IAwait<List<CityPo>> {
    override suspend fun await(): List<CityPo> {
        val data = source.await()
        val list = data.getJSONArray("cities").toJavaList(CityPo::class.java)
        return list
    }
}
