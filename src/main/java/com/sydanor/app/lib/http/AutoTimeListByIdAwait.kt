/*
 * Awaits the source JSON object and returns its "list" array as strings, one per element.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

class AutoTimeListByIdAwait(private val source: IAwait<JSONObject>) :
    IAwait<List<String>> {
    override suspend fun await(): List<String> {
        return source.await().getJSONArray("list").toJavaList(String::class.java)
    }
}
