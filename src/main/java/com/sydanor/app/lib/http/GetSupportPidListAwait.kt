/*
 * Awaits the wrapped JSONObject and converts its "list" array into a list of strings for callers.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

class GetSupportPidListAwait(private val await: IAwait<JSONObject>): IAwait<List<String>>{
    override suspend fun await(): List<String> {
        val result = await.await()
        return result.getJSONArray("list").toJavaList(String::class.java)
    }
}
