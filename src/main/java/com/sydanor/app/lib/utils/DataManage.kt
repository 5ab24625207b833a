package com.sydanor.app.lib.utils

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.repository.Repository
import java.util.TimeZone

object DataManage {

    /**
     * Saves an edited automation: name, switch, and/or mode, id and directions from the mission;
     * conditions and timers from AutoUtils. Timer keys are sent only when their lists have entries.
     */
    suspend fun onAutoUpdate(missions: MissionsPo) {
        val params = JSONObject().apply {
            put("name", missions.name)
            put("switch", missions.enable)
            put("fullfill", missions.fullfill)
            put("mission_id", missions.missionId)
            put("conditions", AutoUtils.conditionArrays)
            put("directions", JSONArray().apply { missions.directions?.forEach { add(it.toServerDirection) } })
            put("timezone", TimeZone.getDefault()?.id)
            val onceTimerArrays = AutoUtils.onceTimerArrays
            if (onceTimerArrays.isNotEmpty()) {
                put("once_timer_conditions", onceTimerArrays)
            }
            val loopTimerArrays = AutoUtils.loopTimerArrays
            if (loopTimerArrays.isNotEmpty()) {
                put("loop_timer_conditions", loopTimerArrays)
            }
        }
        Repository.globalRepository.toUpdateAuto(params).await()
    }
}
