/*
 * Awaits the wrapped JSONObject and maps the whole object onto UserInfoPo through fastjson's
 * toJavaObject, with no field picking.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.UserInfoPo
import rxhttp.IAwait

class GetUserInfoAwait(private val await: IAwait<JSONObject>): IAwait<UserInfoPo> {

    override suspend fun await(): UserInfoPo {
        val result = await.await()
        return result.toJavaObject(UserInfoPo::class.java)
    }

}
