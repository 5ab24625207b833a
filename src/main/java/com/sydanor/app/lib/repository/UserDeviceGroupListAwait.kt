/*
 * Wraps a device-group await and stores each successful result as JSON under "device_group_list"
 * before returning it.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.UserDevicesPo
import com.sydanor.common.utils.toJson
import rxhttp.IAwait

internal class UserDeviceGroupListAwait(private val source: IAwait<UserDevicesPo>) : IAwait<UserDevicesPo> {
    override suspend fun await(): UserDevicesPo {
        source.await().let {
            // Skipped when httpMMKV is null; a failed source skips it too.
            Repository.httpMMKV?.putString("device_group_list", it.toJson())
            return it
        }
    }
}
