/*
 * Awaits the wrapped JSON request, then converts its "conditions" array into AutoConditionPo
 * objects and returns them as one list.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import rxhttp.IAwait

class GetAutoDeviceConditionByIdAwait(private val source: IAwait<JSONObject>) : IAwait<List<AutoConditionPo>> {
    override suspend fun await(): List<AutoConditionPo> {
        return source.await().getJSONArray("conditions").toJavaList(AutoConditionPo::class.java)
    }
}
