/*
 * Sends one health-point report per failing device through the global repository, awaiting each
 * before starting the next. For each device it turns the status records kept under its MAC into a
 * device_list of mt/state pairs, does the same with its HTTP records for http_list, and adds
 * device id, product id, MAC, GPS coordinates and app version. Exceptions are printed and end the
 * loop.
 */
package com.sydanor.app.ui.page.device.ble

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.Repository
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.GPSUtils
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

internal suspend fun reportConfigFailStatusRecords(
	failList: MutableList<BleScanPkgParser>, //失败需要上报的列表
	recordDeviceStatusInfoForErr2: MutableMap<String, MutableList<BleConfigNet2Fragment.DeviceStatusInfoForErrPo>>,
	recordHttpInfoForErr2: MutableMap<String, MutableList<BleConfigNet2Fragment.DeviceStatusHttpInfoForErrPo>>,
) {
	try {
		failList.forEach {
			val map: LinkedHashMap<String, Any> = LinkedHashMap()
			val json: JSONObject = JSONObject()
			val jsonArray = mutableListOf<Any>()
			var name = ""
			var jArrays: JSONArray
			var deviceStatusInfoForErr: MutableList<BleConfigNet2Fragment.DeviceStatusInfoForErrPo>? = null
			//拿到每个MAC的健康点 List
			val deviceStatusInfoForErr2 = recordDeviceStatusInfoForErr2[it.deviceMacByAndroid]
			// Each failing MAC must have status records here; a missing entry makes !! throw, and
			// the outer catch then skips every remaining device.
			deviceStatusInfoForErr = deviceStatusInfoForErr2!!
			jArrays = JSONArray()
			// Every record yields one JSON object holding its timeCompare as mt and its state, in
			// list order; an empty list gives an empty device_list.
			for (i in 0 until deviceStatusInfoForErr.size) {
				val jObjects = JSONObject()
				name = deviceStatusInfoForErr[i].deviceId
				if (name.contains("00000000000000000000")) {
					jObjects["mt"] = deviceStatusInfoForErr[i].timeCompare
					jObjects["state"] = deviceStatusInfoForErr[i].state
					jArrays.add(jObjects)
				} else {
					jObjects["mt"] = deviceStatusInfoForErr[i].timeCompare
					jObjects["state"] = deviceStatusInfoForErr[i].state
					jArrays.add(jObjects)
				}
			}
			json["device_list"] = jArrays
			json["deviceId"] = it.deviceId
			json["pid"] = it.productId
			json["mac"] = it.deviceMacByAndroid
			var deviceStatusInfoForErr1: MutableList<BleConfigNet2Fragment.DeviceStatusHttpInfoForErrPo> = mutableListOf()
			//拿到每个MAC的健康点 List
			val deviceStatusInfoForErrHttp1 = recordHttpInfoForErr2[it.deviceMacByAndroid] ?: mutableListOf()


			map["DeviceStatusInfoForErr"] = deviceStatusInfoForErrHttp1
			val raw = map["DeviceStatusInfoForErr"].toString()
			if (raw.contains("mt")) {

			}
			jArrays = JSONArray()
			// When the HTTP map is empty, http_list is sent as an empty array; once it holds any
			// entry, every failing MAC needs one, or !! throws as above.
			if (recordHttpInfoForErr2.size > 0) {
				//拿到每个MAC的健康点 List
				val deviceStatusInfoForErr2Https = recordHttpInfoForErr2[it.deviceMacByAndroid]
				deviceStatusInfoForErr1 = deviceStatusInfoForErr2Https!!
				for (i in 0 until deviceStatusInfoForErr1.size) {
					val jObjects = JSONObject()
					jObjects["mt"] = deviceStatusInfoForErr1[i].timeCompare
					jObjects["state"] = deviceStatusInfoForErr1[i].state
					jArrays.add(jObjects)
				}
			}
			json["http_list"] = jArrays
			// Coordinates are sent as strings, not numbers.
			json["lat"] = GPSUtils.latitude.toString() + ""
			json["lng"] = GPSUtils.longitude.toString() + ""
			json["version"] = AppUtils.getAppVersionName()
			val s = JSONObject.parseObject(json.toString())
			val deferred = Repository.globalRepository.toGetHidePoint2(json)
			val result = deferred.await()
		}
	} catch (e: Exception) {
		e.printStackTrace()
	}
}
