package com.sydanor.app.ui.page.main.index.auto

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.DirectionModel
import rxhttp.IAwait

class AutoEffectSceneRequest(val index: Int, private val fragment: AutoInfoFragment) {
    suspend fun run() {
        val params = JSONObject()
        params["token"] = AppParams.token
        // index chooses the direction's target_id, and payload comes from the scene entry of
        // autoDirectionModels with the same targetId.
        val targetId = AutoUtils.missions_NewPo_linshi.directions.get(index).targetId
        params["target_id"] = targetId
        params["type"] = "scene"
        params["payload"] = AutoUtils.autoDirectionModels.firstOrNull { it.target == 3 && it.targetId == targetId }?.payload
        fragment.repository.toAutoEffectScene(params)
        .await()
    }
}
