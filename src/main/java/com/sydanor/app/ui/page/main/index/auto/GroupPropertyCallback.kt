/*
 * Takes a fetched group property as a direction model, records it with AutoUtils, and merges it
 * into the temporary mission's direction list by target id, then refreshes the fragment.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.DirectionModel

class GroupPropertyCallback(private val fragment: AutoInfoFragment):Function2<DirectionModel, JSONObject, Unit> {
    override fun invoke(model: DirectionModel, property: JSONObject){
        AutoUtils.putDirection(model);
        // Only add a direction whose target isn't listed yet
        var isHave = false;
        // Each entry with a matching target id gets the new payload; a null mission or list skips
        // the loop.
        for (item in AutoUtils.missions_NewPo_linshi?.directions.orEmpty()) {
            if (item.targetId == model.targetId) {
                isHave = true;
                item.payload = model.payload.toString()
            }
        }
        if (!isHave) {
            // Throws if the temporary mission or its direction list is null.
            AutoUtils.missions_NewPo_linshi?.directions!!.add(
                MissionsPo.DirectionsItem().apply {
                    targetId = model.targetId
                    payload = model.payload.toString()
                    target = model.target
                }
            );
        }
        fragment.updateUI();
    }
}
