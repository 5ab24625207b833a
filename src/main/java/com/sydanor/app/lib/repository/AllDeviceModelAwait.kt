/*
 * Returns the wrapped await's device model list unchanged, after caching it as JSON under key
 * "model" in the HTTP MMKV store.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.DeviceModelPo
import com.sydanor.common.utils.toJson
import rxhttp.IAwait

internal class AllDeviceModelAwait(
    private val newAwait: IAwait<List<DeviceModelPo>>
) : IAwait<List<DeviceModelPo>> {
    override suspend fun await(): List<DeviceModelPo> {
        return newAwait.await().also {
            Repository.httpMMKV?.putString("model", it.toJson())
        }
    }
}
