/*
 * Awaits the wrapped JSON result and turns its "list" array into a PushMessagePo of
 * PushMessageItemPo entries; a null result stays null.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.PushMessagePo
import rxhttp.IAwait

class GetPushWranListAwait(private val newAwait: IAwait<JSONObject>) : IAwait<PushMessagePo?> {
    override suspend fun await(): PushMessagePo? {
        val await = newAwait.await()
        return if (await != null) {

            return PushMessagePo().apply {
                val list = await.getJSONArray("list")
                    .toJavaList(PushMessagePo.PushMessageItemPo::class.java)
                // toList copies the parsed items into a new read-only list.
                this.list = list.toList()
            }
        } else null
    }
}
