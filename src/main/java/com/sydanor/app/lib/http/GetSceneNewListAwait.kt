/*
 * Awaits the wrapped JSON result and maps each element of its "list" array to a SceneNewPo,
 * matching fields by name.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.SceneNewPo
import rxhttp.IAwait

class GetSceneNewListAwait(private val newAwait: IAwait<JSONObject>) : IAwait<List<SceneNewPo>> {
    override suspend fun await(): List<SceneNewPo> {
        return newAwait.await().getJSONArray("list").toJavaList(SceneNewPo::class.java)
    }
}
