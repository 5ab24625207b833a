/*
 * Returns the wrapped device-group result, or, on any failure, the locally cached copy with every
 * device's checkOnline set to 0.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.UserDevicesPo
import rxhttp.IAwait

internal class UserDeviceGroupListOnErrorReturnAwait(private val source: IAwait<UserDevicesPo>, private val repository: Repository) : IAwait<UserDevicesPo> {
    override suspend fun await(): UserDevicesPo {
        return try {
            source.await()
        } catch (t: Throwable) {
            // A missing cached copy rethrows the original error.
            val local = repository.getUserDeviceGroupListInLocal() ?: throw t
            // Both bound and shared devices are reset, so no cached device keeps its earlier
            // checkOnline value.
            local.bindDevices.forEach {
                it.checkOnline = 0
            }
            local.shareDevices.forEach {
                it.checkOnline = 0
            }
            local
        }
    }
}
