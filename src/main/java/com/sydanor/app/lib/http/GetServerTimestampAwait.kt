/*
 * Reads the "timestamp" field of the awaited JSON as an Int; fastjson gives 0 when it is absent.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

class GetServerTimestampAwait(private val newAwait: IAwait<JSONObject>) : IAwait<Int> {
    override suspend fun await(): Int {
        return newAwait.await().getIntValue("timestamp")
    }
}
