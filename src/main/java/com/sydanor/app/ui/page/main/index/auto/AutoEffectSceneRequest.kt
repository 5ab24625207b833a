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
        // index chooses the direction's target_id, but payload always comes from the first entry
        // of autoDirectionModels.
        params["target_id"] = AutoUtils.missions_NewPo_linshi.directions.get(index).targetId
        params["type"] = "scene"
        params["payload"] = (AutoUtils.autoDirectionModels.get(0)).payload
        fragment.repository.toAutoEffectScene(params)
        .await()
    }
}
