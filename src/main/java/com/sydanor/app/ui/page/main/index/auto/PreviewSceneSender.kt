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
            put("target_id", (AutoUtils.missions_NewPo_linshi.directions[index] as MissionsPo.DirectionsItem).getTargetId())
            put("type", "scene")
            // The payload always comes from the first direction model, whatever index is.
            put("payload", (AutoUtils.autoDirectionModels[0] as DirectionModel).payload)
        }
        fragment.repository.toAutoEffectScene(params).await()
    }
}
