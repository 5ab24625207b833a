/*
 * Awaits a JSON object from the wrapped source and maps the whole object onto a CountryPoV2 with
 * fastjson's bean conversion.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.CountryPoV2
import rxhttp.IAwait

class CountryListV2Await(private val source: IAwait<JSONObject>) : IAwait<CountryPoV2> {
    override suspend fun await(): CountryPoV2 {
        val obj = source.await()
        return obj.toJavaObject(CountryPoV2::class.java)
    }

}
