/*
 * Tries the wrapped await for the video channel list; on any throwable, returns the repository's
 * local list, or rethrows the original error when that is null.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.VideoChannel
import rxhttp.IAwait

internal class VideoChannelListAwait(
    private val newAwait: IAwait<List<VideoChannel>>,
    private val repository: Repository
) : IAwait<List<VideoChannel>> {
    override suspend fun await(): List<VideoChannel> {
        return try {
            newAwait.await()
        } catch (t: Throwable) {
            repository.getVideoChannelListInLocal() ?: throw t
        }
    }
}
