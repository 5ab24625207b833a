/*
 * Models a sub-device reached through a parent WiFi/BLE device. The parent is found from the id
 * prefix, and BLE reporting is switched off. Online state and TCP addresses are read through the
 * parent, and outgoing WiFi commands carry this device's id.
 */
package com.sydanor.net.device.impl

import com.alibaba.fastjson.JSON
import com.sydanor.common.utils.toJson
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType

class ZigBeeDevice : WifiBleDevice() {

    override val deviceNetType = DeviceNetType.WIFI_BLE

    //父设备id取自设备id中第一个"_"之前的部分
    var parentDeviceId: String? = null
        get() {
            if (field == null) {
                // An id of "gw1_05" gives "gw1". An id without "_" is its own parent id, and a
                // null id stays null until a later read.
                field = deviceId?.split("_")?.get(0)
            }
            return field
        }

    var parentDevice: WifiBleDevice? = null
        get() {
            if (field == null) {
                (DeviceManage.findDeviceById(parentDeviceId) as? WifiBleDevice)?.apply {
                    // The parent is cached only once it is found as a WifiBleDevice. A miss
                    // repeats the lookup on the next read.
                    field = this
                }
            }
            return field
        }


    //以下重写禁用ble相关功能，在线状态和网络地址取自父设备

    override var bleIsEnable: Boolean
        get() = false
        set(value) {}

    override fun updateDeviceData() {
    }

    override fun getRssi(rssiCallback: (Int) -> Unit) {
    }

    override var checkOnline: Int
        get() {
            // Reports 0 whenever the parent is missing or not at 1, and the inherited value
            // otherwise. Writes are ignored.
            return if (parentDevice?.checkOnline == 1) {
                super.checkOnline
            } else {
                0
            }
        }
        internal set(value) {}

    override var checkLocalhostOnline: Int = 0

    override var localhostTcpIpAddress: String = ""
        get() = parentDevice?.localhostTcpIpAddress ?: ""

    override var localhostTcpPort: Int = -1
        get() = parentDevice?.localhostTcpPort ?: -1

    override var serverTcpIpAddress: String = ""
        get() = parentDevice?.serverTcpIpAddress ?: ""

    override var serverITcpPort: Int = -1
        get() = parentDevice?.serverITcpPort ?: -1


    override fun getWifiCmdOrder(cmd: Int, msg: String, sn: String, pv: Int): String {
        // Re-parses the inherited command string as JSON and adds "sub_id" before serializing it
        // again.
        return JSON.parseObject(super.getWifiCmdOrder(cmd, msg, sn, pv)).apply {
            put("sub_id", deviceId)
        }.toJson()
    }
}
