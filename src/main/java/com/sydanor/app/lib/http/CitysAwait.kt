/*
 * Awaiting this awaits the wrapped JSON object, then converts its "cities" array into CityPo
 * objects, one per element.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CityPo
import rxhttp.IAwait

class CitysAwait(private val source: IAwait<JSONObject>) :
    IAwait<List<CityPo>>
    {
        override suspend fun await(): List<CityPo> {
            return source.await().getJSONArray("cities").toJavaList(CityPo::class.java)
        }
    }
