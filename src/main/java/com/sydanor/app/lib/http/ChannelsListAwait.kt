/*
 * Awaits a raw string, parses it as a JSON object, then converts the array found under "info" then
 * "list" into VideoChannel objects.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.VideoChannel
import rxhttp.IAwait

class ChannelsListAwait(private val source: IAwait<String>) : IAwait<List<VideoChannel>> {
    override suspend fun await(): List<VideoChannel> {
        val data = JSONObject.parseObject(source.await())
        val list = data.getJSONObject("info").getJSONArray("list").toJavaList(VideoChannel::class.java)
        return list
    }
}
