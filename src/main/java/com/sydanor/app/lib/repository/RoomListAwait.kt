/*
 * Wraps a room-list await and caches each successful result as JSON under "rooms" before returning
 * it.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.common.utils.toJson
import rxhttp.IAwait

internal class RoomListAwait(private val source: IAwait<List<RoomPo>>) : IAwait<List<RoomPo>> {
    override suspend fun await(): List<RoomPo> {
        source.await().let {
            // No write happens when httpMMKV is null, but the list is still returned.
            Repository.httpMMKV?.putString("rooms", it.toJson())
            return it
        }
    }
}
