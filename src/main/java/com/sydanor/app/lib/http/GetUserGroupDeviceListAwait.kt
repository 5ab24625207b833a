/*
 * Awaits the wrapped JSONObject and fills a UserDevicesPo from four sections, each holding its
 * items in a nested "list" array. The device_bind and device_share sections become DevicePo lists.
 * The device_group_bind and device_group_share sections become DeviceGroupPo lists.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.UserDevicesPo
import rxhttp.IAwait

class GetUserGroupDeviceListAwait(private val await: IAwait<JSONObject>): IAwait<UserDevicesPo> {

    override suspend fun await(): UserDevicesPo {
        return await.await().run {
            UserDevicesPo().apply {
                // Each section is read independently, so an absent object or array leaves only its
                // own field unset.
                getJSONObject("device_bind")?.getJSONArray("list")?.toJavaList(UserDevicesPo.DevicePo::class.java)?.let {
                    bindDevices = it
                }

                getJSONObject("device_share")?.getJSONArray("list")?.toJavaList(UserDevicesPo.DevicePo::class.java)?.let {
                    shareDevices = it
                }

                // Group sections map to DeviceGroupPo, not DevicePo.
                getJSONObject("device_group_bind")?.getJSONArray("list")?.toJavaList(UserDevicesPo.DeviceGroupPo::class.java)?.let {
                    groupDevices = it
                }

                getJSONObject("device_group_share")?.getJSONArray("list")?.toJavaList(UserDevicesPo.DeviceGroupPo::class.java)?.let {
                    shareGroupDevices = it
                }
            }
        }
    }

}
