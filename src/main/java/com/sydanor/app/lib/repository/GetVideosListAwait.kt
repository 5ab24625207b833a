/*
 * Wraps a video-list request so that the returned list is saved to local storage, but only for the
 * first page, before it reaches the caller.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.VideoModel
import rxhttp.IAwait

class GetVideosListAwait(private val source: IAwait<List<VideoModel>>,
                         private val page: Int,
                         private val repository: Repository): IAwait<List<VideoModel>> {

    override suspend fun await(): List<VideoModel> {
        val list = source.await()
        // Only the first page is cached locally
        if(page == 1){
            repository.setVideoListInLocal(list)
        }

        return list
    }
}
