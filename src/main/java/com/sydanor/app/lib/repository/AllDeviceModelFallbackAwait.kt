/*
 * Falls back to the repository's locally stored device models when the wrapped await throws
 * anything; if that lookup returns null, the original error is rethrown.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.DeviceModelPo
import rxhttp.IAwait

internal class AllDeviceModelFallbackAwait(
    private val newAwait: IAwait<List<DeviceModelPo>>,
    private val repository: Repository
) : IAwait<List<DeviceModelPo>> {
    override suspend fun await(): List<DeviceModelPo> {
        return try {
            newAwait.await()
        } catch (t: Throwable) {
            repository.getAllDeviceModelsInLocal() ?: throw t
        }
    }
}
