/*
 * Awaits a nullable JSON object and, when one arrives, builds a PushMessagePo from its "list"
 * array; a null result is returned as null.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.PushMessagePo
import rxhttp.IAwait

class PushNotifyListAwait(private val source: IAwait<JSONObject?>) : IAwait<PushMessagePo?> {
    override suspend fun await(): PushMessagePo? {
        val result = source.await()
        return if (result != null) {
            PushMessagePo().apply {
                // Only list is set on the new PushMessagePo, and no other response field is
                // copied.
                list = result.getJSONArray("list").toJavaList(PushMessagePo.PushMessageItemPo::class.java).toList()
            }
        }else{
            null
        }
    }
}
