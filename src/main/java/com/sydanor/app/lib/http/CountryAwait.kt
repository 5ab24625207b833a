/*
 * Awaits a JSONObject and converts the whole object, not a nested key, into a CountryPo.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPo
import rxhttp.IAwait

class CountryAwait(private val source: IAwait<JSONObject>) : IAwait<CountryPo> {
    override suspend fun await(): CountryPo {
        val data = source.await()
        val po = data.toJavaObject(CountryPo::class.java)
        return po
    }
}
