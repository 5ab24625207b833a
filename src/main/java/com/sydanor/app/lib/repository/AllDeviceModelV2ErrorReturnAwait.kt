/*
 * Wraps a device-model request so that a failure falls back to the list stored locally.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import rxhttp.IAwait

class AllDeviceModelV2ErrorReturnAwait(
    private val source: IAwait<List<DeviceModelV2Po>>,
    private val repository: Repository
) : IAwait<List<DeviceModelV2Po>> {
    override suspend fun await(): List<DeviceModelV2Po> {
        return try {
            source.await()
        } catch (e: Throwable) {
            // If no local list is stored, the original error is rethrown to the caller.
            repository.getAllDeviceModelsV2InLocal() ?: throw e
        }
    }
}
