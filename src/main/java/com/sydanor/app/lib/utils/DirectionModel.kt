/*
 * Holds one mission direction target, built from a MissionsPo.DirectionsItem by
 * createByDirectionItem and copied onto another instance by toOverrideModel. Its id comes from
 * target and targetId, and its display name depends on target.
 */
package com.sydanor.app.lib.utils

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.common.utils.getResString
import java.util.UUID

class DirectionModel {

    private var localId: String = UUID.randomUUID().toString()

    var target: Int = 0

    /**
     * Must be set before getLocalId or toOverrideModel is called.
     */
    lateinit var targetId: String

    lateinit var payload: JSONObject

    var name: String? = null

    fun setLocalId(localId: String) {
        this.localId = localId
    }

    fun getLocalId(): String {
        // Built from target and targetId, e.g. target 3 and targetId "a1" give "3_a1".
        return "${target}_$targetId"
    }

    fun getShowName(): String {
        return when (target) {
            // Targets 1 and 2 show the name as is, or "null" when it is unset; 3 adds a resource
            // string as a prefix; other values show nothing.
            1, 2 -> name.toString()
            3 -> "${getResString(R.string.app_text2120)}:$name"
            else -> ""
        }
    }

    fun isAutoInfo(): Boolean {
        return AutoUtils.isAutoInfo
    }

    fun toOverrideModel(model: DirectionModel) {
        // The other model receives this one's derived id, not its localId field.
        model.localId = getLocalId()
        model.name = name
        model.targetId = targetId
        model.payload = payload
        model.target = target
    }

    companion object {
        fun createByDirectionItem(item: MissionsPo.DirectionsItem): DirectionModel {
            val directionModel = DirectionModel()
            directionModel.targetId = item.targetId
            directionModel.payload = if (item.payload.isNullOrBlank().not()) {
                // Backslashes are removed before parsing, so escaped text such as {\"k\":1} parses
                // as {"k":1}.
                JSONObject.parseObject(item.payload.replace("\\", ""))
            } else {
                JSONObject()
            }
            directionModel.target = item.target
            directionModel.name = item.deviceName
            return directionModel
        }
    }

}
