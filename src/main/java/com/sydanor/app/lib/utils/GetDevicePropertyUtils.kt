/*
 * Requests a device's property data and hands it back as a DirectionModel. For a single device,
 * getDeviceProperty registers the Wi-Fi and server listeners, clears any earlier reply in
 * payloads, sends a search request, then polls payloads until a listener stores the reply under
 * that device id. Group properties come straight from the repository with no request.
 */
package com.sydanor.app.lib.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.getRxLifeScope

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.utils.sendSearchDeviceProperty
import com.hjq.toast.ToastUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the latest property reply per device, so requests for different devices do not
 * overwrite each other's result.
 */
object GetDevicePropertyUtils {

    private var payload: JSONObject? = null

    /**
     * Replies keyed by device id: the listeners write here and getDeviceProperty polls it, so each
     * device's reply stays separate.
     */
    private val payloads = ConcurrentHashMap<Any, JSONObject>()

    fun getDeviceProperty(
        lifecycle: Lifecycle,
        device: Device,
        success: (DirectionModel, JSONObject) -> Unit,
        start: () -> Unit,
        end: () -> Unit,
        fail: (Throwable) -> Unit

    ) {
        lifecycle.getRxLifeScope().launch({
            NetApi.addWifiDeviceSendMessageToClientListener(
                lifecycle,
                device.deviceId!!,
                wifiListener
            )
            NetApi.addServerSendMessageToClientListener(
                lifecycle,
                device.deviceId!!,
                serverListener
            )
            // Clearing first means the poll below only accepts a reply that arrives after this
            // request, not one left over from an earlier call.
            payloads.remove(device.deviceId!!)
            DeviceManage.findDeviceById(device.deviceId!!)?.let {
                it.sendSearchDeviceProperty()
            }
            // Wait for one of the listeners to deliver the property data
            val result = withTimeout(20000) {
                withContext(Dispatchers.IO) {
                    var reply: JSONObject? = payloads[device.deviceId!!]
                    while (null == reply) {
                        delay(1000)
                        reply = payloads[device.deviceId!!]
                    }
                    reply
                }
            }
            if (null != result) {
                val control = DirectionModel().apply {
                    this.payload = result
                    // Target 1 marks a single device; getGroupPerperty uses 2 for groups.
                    this.target = 1
                    this.targetId = device.deviceId!!
                    this.name = device.deviceName
                }
                success.invoke(control, result)
            } else {
                ToastUtils.show("获取数据失败")
            }
        }, {
            fail.invoke(it)
        }, {
            start.invoke()
        }, {
            end.invoke()
        })


    }

    /**
     * Builds the group model at once from the repository's stored group property, with no request
     * or wait; an empty map gets the entry 1 = 1 before success runs.
     */
    fun getGroupPerperty(lifecycle: Lifecycle,
                         device: Device,
                         success: (DirectionModel, JSONObject) -> Unit){
        val payload =  Repository.globalRepository.getGroupDeviceProperty(device.deviceId!!)
        if (payload.isNullOrEmpty())
            payload["1"] = 1
        val control = DirectionModel().apply {
            this.payload = payload
            this.target = 2
            this.targetId = device.deviceId!!
            this.name = device.deviceName
        }
        success.invoke(control,payload)
    }

    /**
     * Accepts only messages whose cmd is 2 and that carry msg.data, and stores that data object
     * for the sending device.
     */
    val wifiListener:  (JSONObject, Device) -> Unit = { params, dev ->
        if (params.getIntValue("cmd") == 2) {
            params.getJSONObject("msg")?.let {
                it.getJSONObject("data")?.let {
                    payload = it
                    dev.deviceId?.let { id -> payloads[id] = it }
                }
            }
        }
    }

    val serverListener:   (Map<String, String>, Device) -> Unit = { params, dev ->
        params["message"]?.apply {
            // Follows the same rule as wifiListener, but the reply arrives as a JSON string under
            // the message key and is parsed first.
            val json = JSONObject.parseObject(this)
            if (json.getIntValue("cmd") == 2) {
                json.getJSONObject("msg")?.let {
                    it.getJSONObject("data")?.let {
                        payload = it
                        dev.deviceId?.let { id -> payloads[id] = it }
                    }
                }
            }
        }
    }
}
