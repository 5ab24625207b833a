package com.sydanor.app.ui.page.main.index.auto

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.DirectionModel

/**
 * Sends a scene preview; index must be a valid position in the temporary mission's directions.
 */
internal class PreviewSceneSender(
    private val index: Int,
    private val fragment: AutoInfoFragment
) : suspend () -> Unit {
    override suspend fun invoke() {
        val params = JSONObject().apply {
            put("token", AppParams.token)
            val targetId = (AutoUtils.missions_NewPo_linshi.directions[index] as MissionsPo.DirectionsItem).getTargetId()
            put("target_id", targetId)
            put("type", "scene")
            // The payload comes from the scene direction model with the same target id; the two
            // lists are not index-aligned once a direction model has been removed.
            put("payload", AutoUtils.autoDirectionModels.firstOrNull { it.target == 3 && it.targetId == targetId }?.payload)
        }
        fragment.repository.toAutoEffectScene(params).await()
    }
}
