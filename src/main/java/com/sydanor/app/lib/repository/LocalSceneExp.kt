/*
 * Caches a list of SceneInfo per scene as JSON in localSceneMMKV, keyed by scene id. Passing null
 * removes that scene's entry.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSON
import com.sydanor.common.utils.toJson

fun Repository.setSceneInfos(sceneId: String, sceneInfos: List<SceneInfo>?) {
    // For example, entries A and B for device 1 and C for device 2 are stored as A and C.
    if (sceneInfos != null) {
        // keep only the first entry per device
        Repository.localSceneMMKV?.putString(sceneId, sceneInfos.distinctBy { it.deviceId }.toJson())
    } else {
        Repository.localSceneMMKV?.remove(sceneId)
    }
}

fun Repository.getSceneInfo(sceneId: String): List<SceneInfo>? {
    return Repository.localSceneMMKV?.getString(sceneId, null)?.run { JSON.parseArray(this).toJavaList(SceneInfo::class.java) }
}
