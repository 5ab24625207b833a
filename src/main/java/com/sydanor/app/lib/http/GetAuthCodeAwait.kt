/*
 * Awaits the wrapped JSON request and returns the string stored under its "auth_code" key.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

class GetAuthCodeAwait(val source: IAwait<JSONObject>) : IAwait<String>{
    override suspend fun await(): String {
        val json = source.await()
        return json.getString("auth_code")
    }
}
