/*
 * Holds a property map from a device reply and wraps it as JSON under the key data.
 */
package com.sydanor.net.lan.ble.pojo

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sydanor.common.utils.toJson

/**
 * @brief 设备属性 返回
 */
class BleCmd2Or3Or10Result : BleCmdResult() {

    val msg get() = JSONObject().apply { put("data", JSON.parseObject(propertys?.toJson())) }

    var propertys: Map<String, Any>? = null


}
