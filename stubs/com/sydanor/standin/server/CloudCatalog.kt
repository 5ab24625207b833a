// Stand-in for the cloud HTTP API (a host): the catalog the stand-in server holds besides its accounts, the
// records every user sees alike (device models with their firmware, countries, cities, video channels and
// videos). It lives in memory and is read by CloudServer when it computes its answers.
package com.sydanor.standin.server

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

internal class CloudCatalog(private val baseUrl: () -> String) {

    /** A device model: its product id, type, name, protocol/network, data points and firmware. */
    class Model(
        val productId: String, val typeCode: String, val typeName: String, val modelCode: Int,
        val name: String, val network: String, val protocol: String, val bleName: String?,
        val dpid: List<Int>, var firmwareVersion: String
    ) {
        /** Size in bytes of the firmware image of [firmwareVersion]. */
        var firmwareSize: Int = 64 * 1024

        /** The mPaaS app id of the model's panel (one of the mini programs the app installs offline). */
        var mpaasAppId: String = "2021030515410003"
    }

    val models = mutableListOf(
        Model("1001", "01", "Light", 101, "Wi-Fi Bulb", "02", "wifi", null, listOf(1, 2, 3), "1.0.3"),
        Model("1002", "02", "Plug", 201, "Wi-Fi Plug", "02", "wifi", null, listOf(1), "1.1.0"),
        Model("1003", "01", "Light", 103, "Wi-Fi Colour Bulb", "02", "1", null, listOf(1, 2, 3, 4, 5), "1.0.0"),
        Model("2001", "01", "Light", 102, "BLE Strip", "04", "ble", "LED_210531", listOf(1, 2, 3, 4), "2.0.1"),
        Model("3001", "03", "Sensor", 301, "ZigBee Sensor", "03", "zigbee", null, listOf(1, 9), "1.0.0"),
        Model("3002", "01", "Light", 302, "ZigBee Bulb", "04", "zigbee", null, listOf(1), "1.0.0"),
        Model("TTP001", "01", "Light", 103, "BLE Bulb", "01", "ble", null, listOf(1), "1.0.2"),
        Model("TTP002", "01", "Light", 104, "Wi-Fi BLE Bulb", "02", "ble", null, listOf(1), "1.0.2"),
        Model("2002", "01", "Light", 103, "BLE Bulb", "01", "ble", "TT", listOf(1), "1.1.0").apply { firmwareSize = 8 * 1024 },
        Model("2003", "01", "Light", 105, "BLE Colour Bulb", "01", "ble", "TT", listOf(1, 3, 4, 5), "1.0.0")
    )

    /** Conditions an automation can watch, by device model code: groups of choices (the app's AutoConditionPo). */
    /** value_type 1: a choice among the conditions; 2: a number in a range. */
    val conditions = mapOf(
        101 to listOf(
            JSONObject().fluentPut("key_name", "switch").fluentPut("value_type", 1).fluentPut("conditions", listOf(
                condition("switch_on", "_001_on", 1).fluentPut("name", "On"), condition("switch_off", "_001_off", 1).fluentPut("name", "Off")
            ))
        ),
        301 to listOf(
            JSONObject().fluentPut("key_name", "temperature").fluentPut("value_type", 2).fluentPut("conditions", listOf(
                condition("temperature", "_009", 2)
            ))
        )
    )

    private fun condition(name: String, code: String, valueType: Int) = JSONObject().fluentPut("key_name", name).fluentPut("name", name)
        .fluentPut("condition", code).fluentPut("value_type", valueType).fluentPut("unit", "°C").fluentPut("min", -20)
        .fluentPut("max", 60)

    val countries = listOf(
        country(1, "China", "CN", "CHN", "86"),
        country(2, "United States", "US", "USA", "1"),
        country(3, "Spain", "ES", "ESP", "34")
    )

    val cities = listOf(
        city(1, "86", "Shenzhen", "101280601", 22.54, 114.06),
        city(2, "86", "Beijing", "101010100", 39.90, 116.41),
        city(3, "1", "New York", "5128581", 40.71, -74.01),
        city(4, "34", "Madrid", "3117735", 40.42, -3.70)
    )

    val channels = mutableListOf(
        JSONObject().fluentPut("channel_id", 1).fluentPut("name", "Guides"),
        JSONObject().fluentPut("channel_id", 2).fluentPut("name", "Products")
    )

    val videos = (1..6).map { id ->
        JSONObject().fluentPut("video_id", id).fluentPut("channel_id", if (id <= 3) 1 else 2)
            .fluentPut("video_title", "Video $id").fluentPut("video_like_count", 0).fluentPut("video_dislike_count", 0)
            .fluentPut("video_share_count", 0).fluentPut("video_path", "${baseUrl()}/static/video/$id.mp4")
            .fluentPut("channel", channels[if (id <= 3) 0 else 1].getString("name")).fluentPut("video_desc", "About video $id")
    }.toMutableList()

    fun model(productId: String?) = models.firstOrNull { it.productId == productId }

    fun firmwareUrl(model: Model) = "${baseUrl()}/firmware/${model.productId}-${model.firmwareVersion}.bin"

    /**
     * The image behind firmwareUrl: a header line "FW|<product id>|<version>" that a device reads its new version
     * from, then bytes computed from the header up to the model's firmware size.
     */
    fun firmwareImage(productId: String, version: String): ByteArray? {
        val m = model(productId)?.takeIf { it.firmwareVersion == version } ?: return null
        val head = "FW|${m.productId}|${m.firmwareVersion}\n".toByteArray()
        val seed = head.fold(7) { h, b -> h * 31 + b }
        return ByteArray(maxOf(m.firmwareSize, head.size)) { i -> if (i < head.size) head[i] else (seed + i * 131 shr 3).toByte() }
    }

    fun modelV1(m: Model) = JSONObject()
        .fluentPut("device_type_code", m.typeCode).fluentPut("device_model_name", m.name)
        .fluentPut("device_model_code", m.modelCode).fluentPut("device_product_id", m.productId)
        .fluentPut("icon", iconUrl(m)).fluentPut("is_show", 1).fluentPut("version", m.firmwareVersion)
        .fluentPut("network", m.network).fluentPut("device_protocol", m.protocol).fluentPut("dpid", m.dpid)
        .fluentPut("mpass", mpass(m, "mpass_name", "icon", "mpass_url")).fluentPut("download_url", firmwareUrl(m))
        .fluentPut("scene_mpaas_url", sceneMpaasUrl(m))

    fun modelV2(m: Model) = JSONObject()
        .fluentPut("n", m.name).fluentPut("i", iconUrl(m)).fluentPut("s", 1).fluentPut("net", m.network)
        .fluentPut("p", m.protocol).fluentPut("pid", m.productId).fluentPut("m_n", m.bleName)
        .fluentPut("dpid", m.dpid).fluentPut("mp", mpass(m, "n", "i", "url")).fluentPut("s_u", sceneMpaasUrl(m))

    /** Models grouped by type, in the v1 or v2 key set. */
    fun modelTypes(v2: Boolean): JSONArray = JSONArray().apply {
        models.groupBy { it.typeCode }.forEach { (code, list) ->
            add(
                if (v2) JSONObject().fluentPut("c", code).fluentPut("n", list[0].typeName).fluentPut("m", list.map(::modelV2))
                else JSONObject().fluentPut("device_type_code", code).fluentPut("device_type_name", list[0].typeName)
                    .fluentPut("icon", iconUrl(list[0])).fluentPut("device_model", list.map(::modelV1))
            )
        }
    }

    fun iconUrl(m: Model) = "${baseUrl()}/static/icon/${m.productId}.png"

    fun mpassUrl(m: Model) = m.mpaasAppId

    /** The model's panel for choosing a scene's or an automation's device state. */
    fun sceneMpaasUrl(m: Model) = "${baseUrl()}/static/mpaas/scene/${m.productId}"

    fun mpass(m: Model, name: String = "mpass_name", icon: String = "icon", url: String = "mpass_url") =
        listOf(JSONObject().fluentPut(name, m.name).fluentPut(icon, iconUrl(m)).fluentPut(url, mpassUrl(m)))

    private fun country(id: Int, name: String, c2: String, c3: String, number: String) = JSONObject()
        .fluentPut("id", id).fluentPut("name", name).fluentPut("name_en", name).fluentPut("2char", c2)
        .fluentPut("3char", c3).fluentPut("number_code", number).fluentPut("area_code", number).fluentPut("code", c2)

    private fun city(id: Int, number: String, name: String, location: String, lat: Double, lng: Double) = JSONObject()
        .fluentPut("id", id).fluentPut("number_code", number).fluentPut("name", name).fluentPut("name_en", name)
        .fluentPut("first", name.substring(0, 1)).fluentPut("location_id", location).fluentPut("lat", lat)
        .fluentPut("lng", lng)
}
