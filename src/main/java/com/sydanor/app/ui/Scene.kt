/*
 * Describes a scene by image and name, and fetches its scene infos from the global repository by
 * sceneId, which defaults to name.
 */
package com.sydanor.app.ui

import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.SceneInfo
import com.sydanor.app.lib.repository.getSceneInfo

class Scene(
    var imageRes: Int,
    val name: String,
    val sceneId: String = name
) {

    fun sceneInfos(): List<SceneInfo>? {
        return Repository.globalRepository.getSceneInfo(sceneId)
    }

    fun count(): Int {
        // A null lookup counts as 0.
        return sceneInfos()?.size ?: 0
    }
}
