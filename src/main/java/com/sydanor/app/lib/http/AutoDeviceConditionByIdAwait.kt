/*
 * Awaiting this awaits the wrapped JSON object, then converts each element of its "conditions"
 * array into an AutoConditionPo.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import rxhttp.IAwait

class AutoDeviceConditionByIdAwait(private val source: IAwait<JSONObject>) :
    IAwait<List<AutoConditionPo>>
    {
        override suspend fun await(): List<AutoConditionPo> {
            return source.await().getJSONArray("conditions").toJavaList(AutoConditionPo::class.java)
        }
    }
