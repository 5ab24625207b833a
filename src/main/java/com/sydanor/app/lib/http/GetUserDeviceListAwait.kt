/*
 * Awaits the wrapped JSONObject and builds a UserDevicesPo from it. The nested "list" arrays under
 * "bind" and "share" become its bind and share DevicePo lists.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.UserDevicesPo
import rxhttp.IAwait

class GetUserDeviceListAwait(private val await: IAwait<JSONObject>): IAwait<UserDevicesPo> {

    override suspend fun await(): UserDevicesPo {
        return await.await().run {
            UserDevicesPo().apply {
                // The ?. chain skips the assignment when either key is absent, which leaves
                // bindDevices as UserDevicesPo constructed it.
                getJSONObject("bind")?.getJSONArray("list")?.toJavaList(UserDevicesPo.DevicePo::class.java)?.let {
                    bindDevices = it
                }
                getJSONObject("share")?.getJSONArray("list")?.toJavaList(UserDevicesPo.DevicePo::class.java)?.let {
                    shareDevices = it
                }
            }
        }
    }

}
