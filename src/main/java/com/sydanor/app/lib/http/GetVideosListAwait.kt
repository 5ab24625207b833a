/*
 * Awaits a raw JSON string rather than a JSONObject, parses it, then converts the "list" array
 * inside "info" into VideoModel items.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.VideoModel
import rxhttp.IAwait

class GetVideosListAwait(private val await: IAwait<String>): IAwait<List<VideoModel>> {

    override suspend fun await(): List<VideoModel> {
        val result = await.await()
        return JSONObject.parseObject(result).getJSONObject("info").getJSONArray("list").toJavaList(VideoModel::class.java)
    }

}
