/*
 * Unlike the list wrappers, this maps the whole awaited JSON object onto one CountryPo instead of
 * reading a single array field.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPo
import rxhttp.IAwait

class CountryListAwait(private val source: IAwait<JSONObject>) :
    IAwait<CountryPo> {
    override suspend fun await(): CountryPo {
        return source.await().toJavaObject(CountryPo::class.java)
    }
}
