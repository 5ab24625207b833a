package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.VideoChannel
import rxhttp.IAwait

class ChannelsListNewAwait(private val source: IAwait<List<VideoChannel>>, private val repository: Repository) : IAwait<List<VideoChannel>> {
    override suspend fun await(): List<VideoChannel> {
        // 将获取到的数据保存到本地
        val channelList = VideoChannelListAwait(source,repository).await()
        // Runs only after VideoChannelListAwait returns; if it throws, the stored channel list is
        // left unchanged.
        repository.setVideoChannelListInLocal(channelList)
        return channelList
    }
}
