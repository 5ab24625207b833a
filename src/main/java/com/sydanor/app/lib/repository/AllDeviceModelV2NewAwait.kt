/*
 * Passes the awaited device-model list through unchanged, after caching it as JSON under the
 * "model_v2" key.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.common.utils.toJson
import rxhttp.IAwait

class AllDeviceModelV2NewAwait(private val source: IAwait<List<DeviceModelV2Po>>) : IAwait<List<DeviceModelV2Po>> {
    override suspend fun await(): List<DeviceModelV2Po> {
        val allDeviceModel = source.await()
        // Skipped when httpMMKV is null; if the source throws, nothing is written.
        Repository.httpMMKV?.putString("model_v2", allDeviceModel.toJson())
        return allDeviceModel
    }

}
