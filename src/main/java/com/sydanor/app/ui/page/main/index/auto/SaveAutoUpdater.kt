/*
 * Builds the update request from the fragment's name and mission fields plus the condition,
 * direction and timer lists, then sends it and awaits the result. Only after that succeeds does it
 * refresh the main automation list and finish the host activity.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.utils.AutoUtils
import java.util.TimeZone

internal class SaveAutoUpdater(private val fragment: AutoInfoFragment) : suspend () -> Unit {
    override suspend fun invoke() {
        val params = JSONObject().apply {
            put("name", fragment.name)
            put("switch", fragment.missions.enable)
            put("fullfill", fragment.missions.fullfill)
            put("mission_id", fragment.missions.missionId)
            put("conditions", AutoUtils.conditionArrays)
            put("directions", fragment.getNewPoArrays())
            put("timezone", TimeZone.getDefault()?.id)
            fragment.apply {
                val onceTimerArrays = AutoUtils.onceTimerArrays
                // A timer key is left out of the request when its list is empty.
                if (onceTimerArrays.isNotEmpty()) {
                    put("once_timer_conditions", onceTimerArrays)
                }
                val loopTimerArrays = AutoUtils.loopTimerArrays
                if (loopTimerArrays.isNotEmpty()) {
                    put("loop_timer_conditions", loopTimerArrays)
                }
            }
        }
        // If this await throws, the list refresh and the finish below do not run.
        fragment.repository.toUpdateAuto(params).await()
        fragment.mainVM.updateAutoList()
        fragment.activity?.finish()
    }
}
