/*
 * Awaits the wrapped JSON request and maps the whole object onto an AppUpdatePo through fastjson's
 * toJavaObject.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AppUpdatePo
import rxhttp.IAwait

class GetAppVersionInfoAwait(private val source: IAwait<JSONObject>) : IAwait<AppUpdatePo> {

    override suspend fun await(): AppUpdatePo {
        val json = source.await()
        return json.toJavaObject(AppUpdatePo::class.java)
    }
}
