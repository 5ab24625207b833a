/*
 * Falls back to the locally cached room list when the wrapped request throws anything.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.RoomPo
import rxhttp.IAwait

internal class RoomListOnErrorReturnAwait(private val source: IAwait<List<RoomPo>>, private val repository: Repository) : IAwait<List<RoomPo>> {
    override suspend fun await(): List<RoomPo> {
        return try {
            source.await()
        } catch (t: Throwable) {
            // With no cached list, the original error is rethrown instead of being swallowed.
            repository.getRoomListInLocal() ?: throw t
        }
    }
}
