/*
 * Holds one automation condition, tied either to a device or to a city's weather, and turns it
 * into display text. createByConditionItem builds a model from a saved mission item. For weather
 * items it also finds the matching entry in the local weather list to set conditions, selCondition
 * and parentName. showText picks one of four text forms from cndName, cndType and
 * selCondition.valueType. copyModel and toOverrideModel move the same fields between instances,
 * and members marked with JSONField stay out of fastjson serialization.
 */
package com.sydanor.app.lib.utils

import app.sydanor.app.R
import com.alibaba.fastjson.annotation.JSONField
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.repository.Repository
import com.sydanor.common.utils.getResString
import java.util.UUID

class ConditionModel {

    /**
     * These lateinit fields must be assigned before copyModel, toOverrideModel, showText or the
     * selCondition getters are read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var conditions: List<AutoConditionPo.Condition>
    lateinit var selCondition: AutoConditionPo.Condition
    lateinit var parentName: String
    /**
     * Neither copyModel nor toOverrideModel carries this over, so every instance keeps its own
     * creation time.
     */
    var createTime = System.currentTimeMillis()
    var localId = UUID.randomUUID().toString()

    val isAutoInfo: Boolean
        get() = AutoUtils.isAutoInfo

    /**
     * A missing cndType counts as 1, matching how showText sends a null cndType down the weather
     * path.
     */
    val cndType_2: Int
        get() = cndType ?: 1

    var keyName: String? = null

    var cityId: String? = null
    var cityName: String? = null
    var deviceId: String? = null

    var deviceName: String? = null
    var deviceModelId: Int? = null
    var value: String? = null
    var cndName: String? = null
    var cndType: Int? = null

    /**
     * Writes into an existing model and shares the same list and condition objects; the target
     * keeps its own localId and createTime.
     */
    fun toOverrideModel(model: ConditionModel) {
        model.conditions=conditions
        model.selCondition=selCondition
        model.parentName=parentName
        model.keyName=keyName
        model.cityId=cityId
        model.cityName=cityName
        model.deviceId=deviceId
        model.deviceName=deviceName
        model.deviceModelId=deviceModelId
        model.value=value
        model.cndName=cndName
        model.cndType=cndType
    }

    @get:JSONField(serialize = false, deserialize = false)
    val copyModel: ConditionModel
        get() {
            val model = ConditionModel()
            // The localId is copied so the copy stays identified with its source.
            model.localId=localId
            model.conditions = conditions
            model.selCondition = selCondition
            model.parentName = parentName
            model.keyName = keyName

            model.cityId = cityId
            model.cityName = cityName
            model.deviceId = deviceId
            model.deviceName = deviceName
            model.deviceModelId = deviceModelId
            model.value = value
            model.cndName = cndName
            model.cndType = cndType
            return model
        }

    @JSONField(serialize = false, deserialize = false)
    fun getComparaText(conditionKey: String): String? {
        var txt: String? = null
        // These are substring tests run in this order, so a key holding both "_gt" and "_lt" gets
        // the "_gt" text, and a key with none returns null.
        if (conditionKey.contains("_gt")) {
            txt = getResString(R.string.app_text2023)
        } else if (conditionKey.contains("_eq")) {
            txt = getResString(R.string.app_text2022)
        } else if (conditionKey.contains("_lt")) {
            txt = getResString(R.string.app_text2021)
        }
        return txt
    }

    @get:JSONField(serialize = false, deserialize = false)
    val valueType: Int
        get() = selCondition.valueType

    @get:JSONField(serialize = false, deserialize = false)
    val unit: String
        get() = selCondition.unit ?: ""

    @get:JSONField(serialize = false, deserialize = false)
    val childName: String
        get() = selCondition.name ?: ""

    /**
     * 在天气 _000_099 或者是枚举列表的时候 使用name
     * 在天气 _000_009_eq _010_lt 的时候使用 parentName:keyName  value+unit
     */
    @get:JSONField(serialize = false, deserialize = false)
    val showText: String
        get() {
            if (cndName != null) {
                return cndName!!
            }

            // Only cndType 0 is a device; 1, null or any other value falls through to the weather
            // forms.
            if (cndType == 0) {
                // A valueType of 1 shows the chosen entry's name, and any other value shows the
                // comparison, value and unit.
                if (selCondition.valueType == 1) {
                    return deviceShowTextByEnmu
                }
                return deviceShowTextByRange
            }

            if (selCondition.valueType == 1) {
                return weatherShowTextByEnmu
            }

            return weatherShowTextByRange
        }

    @get:JSONField(serialize = false, deserialize = false)
    private val weatherShowTextByEnmu: String

        get() = (cityName ?: "") + " " + parentName + ":" + selCondition.name

    @get:JSONField(serialize = false, deserialize = false)
    private val weatherShowTextByRange: String

        get() = (cityName ?: "") + " " + parentName + ":" + getComparaText(
            keyName ?: ""
        ) + " " + value + unit

    @get:JSONField(serialize = false, deserialize = false)
    private val deviceShowTextByEnmu: String

        get() = (deviceName ?: "") + " " + parentName + ":" + selCondition.name

    @get:JSONField(serialize = false, deserialize = false)
    private val deviceShowTextByRange: String

        get() = (deviceName ?: "") + " " + parentName + ":" + getComparaText(
            keyName ?: ""
        ) + ":" + value + unit

    companion object {

        // The local weather condition list, read from assets once.
        private val weatherCondition by lazy { getWeatherCondition() }

        /**
         * Loads the conditions of one device model and hands them to the automation's models.
         */
        suspend fun refreshModel(deviceModelId: String) {
            // Throws NumberFormatException if the id is not a plain integer.
            val id = deviceModelId.toInt()
            val conditionPo = Repository.globalRepository.getAutoDeviceConditionById(id).await()
            AutoUtils.updateCondition(id, conditionPo)
        }

        fun createByConditionItem(conditionsItem: MissionsPo.ConditionsItem): ConditionModel {
            val conditionModel = ConditionModel()

            conditionModel.keyName = conditionsItem.condition

            conditionModel.cityId = conditionsItem.locationId
            conditionModel.cityName = conditionsItem.cityName
            conditionModel.deviceId =
                if (conditionsItem.deviceId.isNullOrBlank()) null else conditionsItem.deviceId
            conditionModel.deviceName = conditionsItem.deviceName
            conditionModel.deviceModelId = conditionsItem.deviceModelId
            conditionModel.value = conditionsItem.value
            conditionModel.cndName = conditionsItem.cndName
            conditionModel.cndType = conditionsItem.cndType

            // Weather conditions are resolved from the local weather condition list
            if (conditionsItem.cndType == 1) {
                for (po in weatherCondition) {
                    for (condition in po.conditions) {
                        // The loops never stop early, so if the key contains several keyNames the
                        // last one visited wins; if nothing matches, the lateinit fields stay
                        // unset.
                        if (conditionsItem.condition?.contains(condition.keyName) == true) {
                            conditionModel.conditions = po.conditions
                            conditionModel.selCondition = condition
                            conditionModel.parentName = po.keyName
                        }
                    }
                }
            }

            return conditionModel
        }


    }


}
