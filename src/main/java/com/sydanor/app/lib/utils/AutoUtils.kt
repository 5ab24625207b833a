/*
 * Holds, as process-wide mutable state, the automation being edited: its conditions, actions,
 * timers, fullfill mode, city and timezone. initAutoModel clears everything and rebuilds the lists
 * from a MissionsPo. The put and rm methods then edit entries, matching by local id, and the array
 * getters turn the lists back into fastjson arrays. All state lives in this object, so callers
 * must call initAutoModel or clearData before starting a new automation, or entries from the
 * previous one carry over.
 */
package com.sydanor.app.lib.utils

import app.sydanor.app.R

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson

import java.util.Calendar
import java.util.TimeZone

object AutoUtils {
    /**
     * Day labels keyed 0 to 6, read from string resources when the object first loads.
     */
    var weeks = mutableMapOf(
        1 to getResString(R.string.app_text2304),
        2 to getResString(R.string.app_text2305),
        3 to getResString(R.string.app_text2306),
        4 to getResString(R.string.app_text2307),
        5 to getResString(R.string.app_text2308),
        6 to getResString(R.string.app_text2309),
        0 to getResString(R.string.app_text2310)
    )
    var autoConditionModels: MutableList<ConditionModel> = mutableListOf()
    var autoDirectionModels: MutableList<DirectionModel> = mutableListOf()

    var isAutoInfo: Boolean = true
    // Keeps the loading dialog up while a second scene is being added.
    var isAddTwoScene = false
    /**
     * Only compared against "0", in isTimerConflict; initAutoModel fills it from missions.fullfill
     * and clearData resets it.
     */
    var fullfill = "0"
    var timerModels: MutableList<TimerModel> = mutableListOf()

    //当前自动化city信息
    var selCityId: String? = null
    var selCityName: String? = null

    private var timezone: String? = null
    fun setTimezone(timezone: String?) {
        this.timezone = timezone
    }

    /**
     * Falls back to the device's default zone id while no timezone is set, so it never returns
     * null.
     */
    fun getTimezone(): String {
        return if (timezone == null) {
            TimeZone.getDefault().id
        } else {
            timezone!!
        }
    }

    var missions_NewPo_linshi = MissionsPo()

    /**
     * Clearing first makes this a full replace, so models from an earlier mission are dropped.
     * Once timers become TimerModels with no weekdays, while loop timers keep their weekday set,
     * and that set later sends them to loopTimerArrays rather than onceTimerArrays.
     */
    fun initAutoModel(missions: MissionsPo) {
        clearData()
        missions.conditions?.forEach { conditionItem ->
            autoConditionModels.add(ConditionModel.createByConditionItem(conditionItem))
        }
        missions.directions?.forEach { directionItem ->
            autoDirectionModels.add(DirectionModel.createByDirectionItem(directionItem))
        }
        missions.onceTimer?.forEach {
            val timerModel = TimerModel()
            timerModel.onceTimer = it
            timerModels.add(timerModel)
        }
        missions.loopTimers?.forEach {
            val timerModel = TimerModel()
            timerModel.weekday = it.weekday.toMutableSet()
            timerModel.daySecond = it.daySecond
            timerModels.add(timerModel)
        }
        fullfill = missions.fullfill.toString()
        setTimezone(missions.timezone)
        // Catches a blank timezone from the mission, such as an empty string, because a null one
        // already falls back inside getTimezone.
        if (getTimezone().isNullOrBlank()) {
            setTimezone(Calendar.getInstance().getTimeZone().id)
        }

    }

    /**
     * Refreshes only conditions bound to a device with the given deviceModelId; conditions with a
     * blank deviceId are skipped.
     */
    fun updateCondition(deviceModelId: Int, conditionPo: List<AutoConditionPo>) {
        autoConditionModels.filter {
            !it.deviceId.isNullOrBlank() && it.deviceModelId == deviceModelId
        }.forEach { model ->
            // the first group that contains the model's condition supplies its options
            conditionPo.find { autoConditionPo ->
                autoConditionPo.conditions.any { it.condition == model.keyName }
            }?.let { autoConditionPo ->
                model.parentName = autoConditionPo.keyName
                autoConditionPo.conditions?.let { conditions ->
                    model.conditions = conditions
                    // The group was chosen because it contains model.keyName, so this lookup finds
                    // that entry and makes it the selected option.
                    conditions.find { cur ->
                        cur.condition == model.keyName
                    }?.apply {
                        model.selCondition = this
                    }
                }
            }
        }
    }

    /**
     * Replace-or-add by localId: an existing timer with the same localId is passed to
     * toOverrideModel and the list keeps its size; otherwise model is appended.
     */
    fun putTimer(model: TimerModel) {
        val rm = timerModels.find {
            it.localId == model.localId
        }
        if (rm != null) {
            model.toOverrideModel(rm)
        } else {
            timerModels.add(model)
        }
    }

    fun rmTimer(model: TimerModel) {
        timerModels.remove(model)
    }

    fun putCondition(model: ConditionModel) {
        val rm = autoConditionModels.find {
            it.localId == model.localId
        }
        // apply returns rm itself, so the elvis branch adds the model only when no entry has the
        // same localId.
        rm?.apply {
            model.toOverrideModel(this)
        } ?: autoConditionModels.add(model)
    }

    fun rmCondition(model: ConditionModel) {
        autoConditionModels.remove(model)
    }

    fun putDirection(model: DirectionModel) {
        val rm = autoDirectionModels.find {
            it.getLocalId() == model.getLocalId()
        }
        rm?.apply {
            model.toOverrideModel(this)
        } ?: autoDirectionModels.add(model)
    }

    fun rmDirection(direction: DirectionModel) {
        autoDirectionModels.remove(direction)
    }

    /**
     * The first matching substring wins, so branch order matters; sunrise and sunset share one
     * icon, and keys that match nothing get the app logo.
     */
    fun getWeatherIcon(key: String): Int {
        return when {
            key.contains("temp_") -> R.mipmap.icon_auto_wengdu
            key.contains("humid_") -> R.mipmap.icon_auto_shidu
            key.contains("pm25_") -> R.mipmap.icon_auto_pm25
            key.contains("aqi_") -> R.mipmap.icon_auto_kongqizhiliang
            key.contains("wind_") -> R.mipmap.icon_auto_fengsu
            key.contains("sunrise") -> R.mipmap.icon_auto_richu_riluo
            key.contains("sunset") -> R.mipmap.icon_auto_richu_riluo
            key.contains("wcon_") -> R.mipmap.icon_auto_tianqi
            else -> R.mipmap.app_logo
        }

    }

    fun clearData() {
        autoConditionModels.clear()
        autoDirectionModels.clear()
        timerModels.clear()
        selCityName = null
        selCityId = null
        fullfill = "0"
        setTimezone(null)
    }

    /**
     * Rebuilt on every read. cnd_type 0 writes device_id and any other type writes location_id;
     * value is left out when null, so a device condition with no value has only cnd_type,
     * device_id and condition.
     */
    val conditionArrays: JSONArray
        get() = JSONArray().apply {
            autoConditionModels.forEach { conditionModel ->
                add(JSONObject().apply {
                    val cndType = conditionModel.cndType_2
                    put("cnd_type", cndType)
                    if (cndType == 0) {
                        put("device_id", conditionModel.deviceId)
                    } else {
                        put("location_id", conditionModel.cityId)
                    }
                    put("condition", conditionModel.keyName)
                    conditionModel.value?.apply {
                        put("value", this)
                    }
                })
            }
        }

    fun getDirectionArrays(): JSONArray {
        return JSONArray().apply {
            autoDirectionModels.forEach { directionModel ->
                add(JSONObject().apply {
                    put("target", directionModel.target)
                    put("target_id", directionModel.targetId)
                    put("payload", directionModel.payload.toJson())
                })
            }
        }
    }

    val onceTimerArrays: JSONArray
        get() = JSONArray().apply {
            // A timer with an empty weekday set counts as a once timer, and loopTimerArrays
            // takes the rest, so each timer lands in exactly one array.
            timerModels.filter {
                it.weekday.isEmpty()
            }.forEach { timerModel ->
                add(timerModel.onceTimer)
            }
        }

    val loopTimerArrays: JSONArray
        get() = JSONArray().apply {
            timerModels.filter { it.weekday.isNotEmpty() }.forEach { timerModel ->
                add(
                    JSONObject().apply {
                        put("weekday", timerModel.weekday)
                        put("day_second", timerModel.daySecond)
                    }
                )
            }
        }

    //验证时间互斥
    fun isTimerConflict(): Boolean {
        // With fullfill "0" there is never a conflict. Otherwise two or more timers conflict, and
        // a single timer conflicts only when some condition is sunrise or sunset; with no timers
        // the final return gives false.
        if (fullfill!= "0") {
            if (timerModels.size>1) {
                return true
            } else if (timerModels.size == 1) {
                return autoConditionModels.any {
                    it.keyName == "sunrise" || it.keyName == "sunset"
                }
            }
        } else {
            return false
        }
        return false

    }

}
