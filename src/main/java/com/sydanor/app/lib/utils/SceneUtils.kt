/*
 * Pushes a scene's stored payloads out to devices and device groups, and maps scene ids to image
 * resources. sendAllCmdOrder looks up each group endpoint and then each device endpoint in
 * DeviceManage, and dispatches each by its concrete type. Groups fan out one DeviceEndpointItem
 * per member. BLE devices get a BleLockMessage through the shared BLE sender. Wi-Fi devices get
 * the same JSON command twice, once over Wi-Fi and once to the server, under one fresh serial
 * number. Group endpoints are sent before device endpoints.
 */
package com.sydanor.app.lib.utils

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.http.pojo.SceneNewPo.DeviceEndpointItem
import com.sydanor.app.lib.http.pojo.SceneNewPo.GroupEndpointItem
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.tcp.SnManage

object SceneUtils {

    //临时场景
    public var scenes_NewPo_linshi = SceneNewPo()

    fun sendAllCmdOrder(sceneNewPo: SceneNewPo) {
        // Copies the group endpoints before iterating, so the loop walks the list as it was on
        // entry.
        val list = ArrayList<GroupEndpointItem>()
        list.addAll(sceneNewPo.deviceGroupEndpoint)
        for (groupEndpointItem in list) {
            // An id that resolves to nothing, or to a device that is not a GroupDevice, is skipped
            // without error.
            val groupDevice = DeviceManage.findDeviceById(groupEndpointItem.groupId)
            if (groupDevice != null) {
                if (groupDevice is GroupDevice) {
                    sendGroupScenePayload(groupDevice, groupEndpointItem)
                }
            }
        }
        val list2 = java.util.ArrayList<DeviceEndpointItem>()
        list2.addAll(sceneNewPo.deviceEndpoint)
        // Device endpoints are sent only after every group endpoint has been handled.
        for (deviceEndpointItem in list2) {
            val device = DeviceManage.findDeviceById(deviceEndpointItem.deviceId)
            if (device != null) {
                sendDeviceScenePayload(device,deviceEndpointItem)
            }
        }
    }

    /**
     * Picks the path by deviceNetType and then also requires the matching class; if type and class
     * disagree, or the type is another value, nothing is sent.
     */
    fun sendDeviceScenePayload( device: Device,point: DeviceEndpointItem) {
        if (device.deviceNetType == DeviceNetType.BLE) {
            if (device is SingleBleDevice) {
                sendBlePayload(device,point)
            }
        } else if (device.deviceNetType == DeviceNetType.WIFI_BLE) {
            if (device is WifiBleDevice) {
                // Blocks the calling thread for 10 ms before each WIFI_BLE send, so a scene with 5
                // such devices holds the caller for at least 50 ms.
                Thread.sleep(10)
                sendWifiBlePayload(device,point)
            }
        } else if (device.deviceNetType == DeviceNetType.WIFI) {
            if (device is SingleWifiDevice) {
                sendWifiPayload(device,point)
            }
        }
    }

    fun sendGroupScenePayload(device: GroupDevice,point: GroupEndpointItem) {
        // Unless the group is flagged "SceneCreate", the payload is first stored as the group's
        // property in the global repository; deviceId must be non-null or the !! throws.
        if (device.isfromSceneCreate != "SceneCreate") {
            Repository.globalRepository.setGroupDeviceProperty(
                device.deviceId!!,
                JSONObject.parseObject(point.noEscapePayload)
            )
        }
        // Other GroupDevice subclasses get only the repository update and no command.
        if (device is BleGroupDevice) {
            sendBleGroupPayload(device,point)
        } else if (device is WifiGroupDevice) {
            sendWifiGroupPayload(device,point)
        }
    }

    /**
     * Each member gets its own item that carries the group's payload and the member's id.
     * WifiBleDevice members take the Wi-Fi/BLE path, SingleWifiDevice members take the Wi-Fi path,
     * and other members are skipped. Unlike sendDeviceScenePayload, no pause is made between
     * members.
     */
    fun sendWifiGroupPayload(device: WifiGroupDevice,point: GroupEndpointItem) {
        for (groupDevice in device.groupDevices) {
            if (groupDevice is WifiBleDevice) {
                val item = DeviceEndpointItem()
                item.payload=point.payload
                item.deviceId=groupDevice.deviceId
                sendWifiBlePayload(groupDevice,item)
            } else if (groupDevice is SingleWifiDevice) {
                val item = DeviceEndpointItem()
                item.payload=point.payload
                item.deviceId=groupDevice.deviceId
                sendWifiPayload(groupDevice,item)
            }
        }
    }

    fun sendBleGroupPayload(device: BleGroupDevice,point: GroupEndpointItem) {
        // A member is sent to only when it is a SingleBleDevice and also reports BLE as its net
        // type.
        for (groupDevice in device.groupDevices) {
            if (groupDevice is SingleBleDevice) {
                if (groupDevice.deviceNetType == DeviceNetType.BLE) {
                    val item = DeviceEndpointItem()
                    item.payload=point.payload
                    item.deviceId=groupDevice.deviceId
                    sendBlePayload(groupDevice,item)
                }
            }
        }
    }

    /**
     * Wraps the payload as {"data": payload}, builds a set-property command from it, packs it for
     * BLE and queues it for device.bleDevice. If getBleSender() returns null, nothing is sent.
     */
    fun sendBlePayload(device: SingleBleDevice,point: DeviceEndpointItem) {
        val jSONObject =
            JSONObject().fluentPut("data", JSONObject.parseObject(point.noEscapePayload()))
        NetApi.getBleSender()?.sendMessage(
            BleLockMessage(
                device.reqCmdToBlePkg(
                    device.getBleToDeviceSetDevicePropertyCmd3(
                        jSONObject.toString()
                    )
                ), device.bleDevice, 3
            )
        )
    }

    fun sendWifiBlePayload(device: WifiBleDevice,point: DeviceEndpointItem) {
        var data = JSONObject.parseObject(point.noEscapePayload())
        // A null parse result sends nothing.
        if (data != null) {

            var p1 = JSONObject().fluentPut("data", data)
            // Only keys that parse as integers go into "attr", and all keys stay in "data". For
            // example, {"1":true,"20":50,"mode":"a"} gives attr [1, 20].
            val keys = data.keys
            var keyList = ArrayList<Int>()
            for (key in keys) {
                key.toIntOrNull()?.let { keyList.add(it) }
            }
            val keysArray = keyList.toTypedArray()
            p1.put("attr", keysArray)
            // One serial number is shared by the local command and the server publish, so both
            // carry the same sn.
            val sn: String = SnManage.createSn()
            device.sendMessageToWifi(device.getWifiToDeviceSetDevicePropertyCmd3(p1.toJSONString(), sn), sn)
            device.sendMessageToServer(
                device.getToServerPublish(
                    3,
                    p1.toJSONString(), sn
                ), sn
            )
        }
    }

    fun sendWifiPayload(device: SingleWifiDevice,point: DeviceEndpointItem) {
        // Same flow as sendWifiBlePayload, but for a SingleWifiDevice.
        var data = JSONObject.parseObject(point.noEscapePayload())
        if (data != null) {
            var p1 = JSONObject().fluentPut("data", data)
            val keys = data.keys
            var keyList = ArrayList<Int>()
            for (key in keys) {
                key.toIntOrNull()?.let { keyList.add(it) }
            }
            val keysArray = keyList.toTypedArray()
            p1.put("attr", keysArray)
            val sn: String = SnManage.createSn()
            device.sendMessageToWifi(device.getWifiToDeviceSetDevicePropertyCmd3(p1.toJSONString(), sn), sn)
            device.sendMessageToServer(
                device.getToServerPublish(
                    3,
                    p1.toJSONString(), sn
                ), sn
            )
        }
    }

    /**
     * Needs an exact match: ids "1" to "15" pick their own image, and any other string, such as
     * "16" or "01", falls back to scene_cj_item16.
     */
    fun getSceneRes(id: String): Int {
        return when (id) {
            "1" -> {
                R.mipmap.scene_cj_item1
            }

            "2" -> {
                R.mipmap.scene_cj_item2
            }

            "3" -> {
                R.mipmap.scene_cj_item3
            }

            "4" -> {
                R.mipmap.scene_cj_item4
            }

            "5" -> {
                R.mipmap.scene_cj_item5
            }

            "6" -> {
                R.mipmap.scene_cj_item6
            }

            "7" -> {
                R.mipmap.scene_cj_item7
            }

            "8" -> {
                R.mipmap.scene_cj_item8
            }

            "9" -> {
                R.mipmap.scene_cj_item9
            }

            "10" -> {
                R.mipmap.scene_cj_item10
            }

            "11" -> {
                R.mipmap.scene_cj_item11
            }

            "12" -> {
                R.mipmap.scene_cj_item12
            }

            "13" -> {
                R.mipmap.scene_cj_item13
            }

            "14" -> {
                R.mipmap.scene_cj_item14
            }

            "15" -> {
                R.mipmap.scene_cj_item15
            }

            else -> {
                R.mipmap.scene_cj_item16
            }
        }
    }

    /**
     * Uses the same exact-match ids as getSceneRes, and anything outside "1" to "15" falls back to
     * item_appwidget_16.
     */
    fun getAppWidgetSceneRes(id: String): Int {
        return when (id) {
            "1" -> {
                R.mipmap.item_appwidget_1
            }

            "2" -> {
                R.mipmap.item_appwidget_2
            }

            "3" -> {
                R.mipmap.item_appwidget_3
            }

            "4" -> {
                R.mipmap.item_appwidget_4
            }

            "5" -> {
                R.mipmap.item_appwidget_5
            }

            "6" -> {
                R.mipmap.item_appwidget_6
            }

            "7" -> {
                R.mipmap.item_appwidget_7
            }

            "8" -> {
                R.mipmap.item_appwidget_8
            }

            "9" -> {
                R.mipmap.item_appwidget_9
            }

            "10" -> {
                R.mipmap.item_appwidget_10
            }

            "11" -> {
                R.mipmap.item_appwidget_11
            }

            "12" -> {
                R.mipmap.item_appwidget_12
            }

            "13" -> {
                R.mipmap.item_appwidget_13
            }

            "14" -> {
                R.mipmap.item_appwidget_14
            }

            "15" -> {
                R.mipmap.item_appwidget_15
            }

            else -> {
                R.mipmap.item_appwidget_16
            }
        }
    }
}
