/*
 * Keeps the device-model catalogue in one process-wide object and answers lookups against it. init
 * stores the groups, clears both caches and builds a map from BLE name to model for models whose
 * deviceProtocol is "2". Until init runs, most lookups return null or false. Product-id lookups
 * scan every group and then every model, and save hits in cacheDeviceModel. BLE-name checks try
 * the name as an exact key first, then treat each key as a regex.
 */
package com.sydanor.app.lib.utils

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import java.util.regex.Pattern

object DeviceModelManage {

    /**
     * Maps product id to model; getDeviceModelByPid fills it and each init empties it.
     */
    private val cacheDeviceModel = mutableMapOf<String, DeviceModelV2Po.DeviceModel>()

    private var deviceModelPos: List<DeviceModelV2Po>? = null
    /**
     * Keys are BLE names of protocol "2" models and also act as regex patterns; if two models
     * share a name, the later one replaces the earlier.
     */
    private var thirdBleFilterNames: Map<String, DeviceModelV2Po.DeviceModel>? = null
    /**
     * Emptied on each init, so a name rejected under an older catalogue is checked again.
     */
    private val vaildataThirdBleName = mutableListOf<String>()
    private var isInit = false

    fun isInit(): Boolean{
        return isInit
    }

    fun produceIsCanUse(pid: String): Boolean {
        return getDeviceModelByPid(pid) != null
    }

    fun getDeviceModels(): List<DeviceModelV2Po>? {
        return deviceModelPos
    }

    fun init(deviceModelPos: List<DeviceModelV2Po>) {
        this.deviceModelPos = deviceModelPos
        this.isInit = true
        this.cacheDeviceModel.clear()
        vaildataThirdBleName.clear()
        val thirdNames = mutableMapOf<String, DeviceModelV2Po.DeviceModel>()
        deviceModelPos.forEach {
            it.deviceModels?.forEach model@{ model ->
                if (model.deviceProtocol != "2") {
                    return@model
                }
                model.bleName?.let { it1 -> thirdNames.put(it1, model) }
            }
        }
        this.thirdBleFilterNames = thirdNames
    }

    /**
     * 厂家为第三方通过蓝牙配网，不走服务器配网
     */
    @Synchronized
    fun isThirdDevice(name: String?): Boolean{
        // Names already known not to match are cached to skip the regex checks
        if (name != null && !vaildataThirdBleName.contains(name)) {

            // An exact key match returns before any pattern is compiled.
            if (thirdBleFilterNames != null && thirdBleFilterNames!!.containsKey(name)) {
                return true
            }

            thirdBleFilterNames?.forEach {
                try {
                    // Each key is searched as a regex inside the name, e.g. key "ABC" matches name
                    // "XABC-01"; a key that is not a valid pattern throws and only that key is
                    // skipped.
                    if (Pattern.compile(it.key).matcher(name).find()) {
                        return true
                    }
                } catch (_: Exception) {
                }
            }
            vaildataThirdBleName.add(name)
        }
        // A null name returns false and is never cached.
        return false
    }

    fun getDeviceModelByBleName(name: String?): DeviceModelV2Po.DeviceModel? {
        // Exact key lookup only; unlike the methods below, it does no regex matching.
        return thirdBleFilterNames?.get(name)
    }

    @Synchronized
    fun getDeviceModelByThirdBleName(name: String?): DeviceModelV2Po.DeviceModel? {
        // The try wraps the whole loop, so one invalid pattern ends the scan and yields null.
        try {
            thirdBleFilterNames?.forEach {
                if (Pattern.compile(it.key).matcher(name).find()) {
                    return it.value
                }
            }
        } catch (_: Exception) {
        }
        return null
    }

    fun getDeviceNetTypeIcon(deviceTypeCode: String, deviceProduceId: String): String? {
        // Finds the group by type code first, then the model by product id; null if either is
        // missing.
        return getDeviceModels(deviceTypeCode)?.firstOrNull { it.deviceProductId == deviceProduceId }?.icon
    }

    fun getDeviceModelByPid(pid: String): DeviceModelV2Po.DeviceModel? {
        cacheDeviceModel.get(key = pid)?.let {
            return it
        }
        getDeviceModels()?.forEach group@{ deviceModelPo: DeviceModelV2Po ->
            deviceModelPo.deviceModels?.forEach model@{ deviceModel: DeviceModelV2Po.DeviceModel ->
                if (deviceModel.deviceProductId == pid) {
                    cacheDeviceModel[pid] = deviceModel
                    return deviceModel
                } else {
                    // Only skips this model, so the scan goes on and the first match across all
                    // groups wins.
                    return@model
                }
            }
        }
        // Misses are not cached, so an unknown pid rescans the catalogue on every call.
        return null
    }

    private fun getDeviceModels(deviceTypeCode: String?): List<DeviceModelV2Po.DeviceModel>? {
        if (deviceTypeCode == null) {
            return null
        }
        return this.deviceModelPos?.firstOrNull { deviceTypeCode == it.deviceTypeCode }?.deviceModels
    }

    fun getDeviceTypeNameByPid(pid: String): String? {
        // orEmpty lets an uninitialised catalogue give null instead of failing.
        for (model in getDeviceModels().orEmpty()) {
            val deviceTypeName = model.deviceTypeName
            for (deviceModel in model.deviceModels.orEmpty()) {
                if (deviceModel.deviceProductId == pid) {
                    return deviceTypeName
                }
            }
        }
        return null
    }

    fun getdeviceIconByPid(pid: String): String {
        lateinit var icon: String
        for (model in getDeviceModels()!!) {
            for (deviceModel in model.deviceModels.orEmpty()) {
                if (deviceModel.deviceProductId == pid) {
                    // The scan does not stop on a hit, so the icon of the last matching model is
                    // kept.
                    icon = deviceModel.icon
                }
            }
        }
        return icon
    }


}
