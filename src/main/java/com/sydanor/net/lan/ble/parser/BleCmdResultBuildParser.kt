/*
 * Decodes a hex string received over BLE into a typed result and passes it to
 * BleCmdResultListenerManage.onResult. parseAndDispatcher reads the command from the first byte
 * and picks a parser, and each parser slices fixed hex offsets, two characters per byte. Any
 * exception thrown while parsing is caught and printed, so a malformed or short frame gives no
 * result. The command-0 parser also writes the deviceId onto the BleDevice and the firmware
 * version onto the stored Device.
 */
package com.sydanor.net.lan.ble.parser

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.pojo.BleCmd0Result
import com.sydanor.net.lan.ble.pojo.BleCmd12Result
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmd8KeepHeartResult
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import com.sydanor.net.lan.ble.deviceId
import com.sydanor.net.lan.ble.status.BleCmdResultListenerManage

object BleCmdResultBuildParser {

    /**
     * 解析 ble 返回的指令 按指令类型分发给监听
     */
    fun parseAndDispatcher(device: BleDevice?, bleData: String, deviceProtocol: String = "01") {
        try {

            // removePrefix strips a single leading zero before hex parsing: "0C" becomes "C",
            // which is 12, and "00" becomes "0".
            var cmd = bleData.substring(0, 2).removePrefix("0").toInt(16)

            // Branches are tried in order, so the common-command set wins over later checks, and
            // unmatched commands are ignored.
            when {
                BleConstant.CMD_FILTER_COMMON.contains(cmd) -> parseCommonCmdResult(device, cmd, bleData)
                cmd == 8 -> parseCmd8HeartPkgResult(device, cmd, bleData)
                BleConstant.CMD_FILTER_DEVICE_INFO.contains(cmd) -> parseCmd2Or3Or10SearchDeviceProperty(device,cmd, bleData, deviceProtocol)
                cmd == 0 -> parseCmd0SerachDeviceInfo(device, cmd, bleData)
                cmd == 12 -> parseCmd12ConfigNetStatus(device,cmd, bleData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 解析配网返回
     */
    private fun parseCmd12ConfigNetStatus(device: BleDevice?, cmd: Int, bleData: String) {
        val bleCmd12Result = BleCmd12Result()
        bleCmd12Result.cmd = cmd
        // The status is the third byte, hex characters 4 to 6.
        var status = bleData.substring(4, 6).removePrefix("0").toInt(16)

        bleCmd12Result.status = status
        bleCmd12Result.data = bleData

        BleCmdResultListenerManage.onResult(device, cmd, bleCmd12Result)
    }

    /**
     * 处理 通用指令的返回
     */
    private fun parseCommonCmdResult(device: BleDevice?, cmd: Int, bleData: String) {
        val bleCmdResult = BleCmdResult()
        bleCmdResult.cmd = cmd
        // The second byte holds the length and the third byte holds the response code.
        bleCmdResult.len = bleData.substring(2, 4).removePrefix("0").toInt(16) //长度


        bleCmdResult.res = bleData.substring(4, 6).removePrefix("0").toInt(16)

        BleCmdResultListenerManage.onResult(device, cmd, bleCmdResult)
    }

    /**
     * 处理心跳包的返回
     */
    private fun parseCmd8HeartPkgResult(device: BleDevice?, cmd: Int, bleData: String) {
        BleCmd8KeepHeartResult().apply {
            //这里默认处理好了数据
            this.data = bleData
        }.also {
            BleCmdResultListenerManage.onResult(device, cmd, it)
        }
    }

    /**
     * 解析设备的属性指令
     */
    fun parseCmd2Or3Or10SearchDeviceProperty(device: BleDevice?, cmd: Int, bleData: String, deviceProtocol: String) {
        val bleCmd2Or3Or10Result = BleCmd2Or3Or10Result()
        bleCmd2Or3Or10Result.propertys = getCmd2_3_10Result(bleData, deviceProtocol)
        bleCmd2Or3Or10Result.cmd = cmd

        BleCmdResultListenerManage.onResult(device, cmd, bleCmd2Or3Or10Result)
    }

    /**
     *处理 设备配置的信息
     */
    private fun parseCmd0SerachDeviceInfo(device: BleDevice?, cmd: Int, bleData: String) {

        val len = bleData.substring(2, 4).removePrefix("0").toInt(16) //协议长度
        val res = bleData.substring(4, 6).removePrefix("0").toInt(16) //响应码
        // Bytes 4 to 13 are the 10-byte device id. The frame must be at least 68 hex characters,
        // or a substring throws and the dispatcher drops it.
        val deviceId = bleData.substring(6, 26)
        device?.deviceId = deviceId.lowercase()
        val encryptType = bleData.substring(26, 28) //加密方式
        val softwareVersion = bleData.substring(28, 36) //软件版本
        val hardwareVersion = bleData.substring(36, 44) //硬件版本
        val deviceMac = bleData.substring(44, 56) //设备Mac
        val productId = bleData.substring(56, 68) //产品Id


        val result = BleCmdResultListenerManage
        val cmd0Result = BleCmd0Result().apply {
            this.cmd = cmd
            this.len = len
            this.res = res
            this.devMac = deviceMac //mac地址
            this.productId = Conversion.strHexToStr(productId)
            this.hardwareVersion = conversion(hardwareVersion)
            this.softwareVersion = conversion(softwareVersion)
            this.deviceId = deviceId.lowercase()
        }

        // The stored device is looked up by the lowercased id, and nothing is updated if none is
        // found.
        val savedDevice: Device? = DeviceManage.findDeviceById(cmd0Result.deviceId)
        savedDevice?.firmwareVersion = cmd0Result.softwareVersion

        result.onResult(device, cmd, cmd0Result)
    }

    /**
     * 处理软件硬件版本
     */
    private fun conversion(hexSv: String): String {
        // Only the first three bytes are read, in reverse order: "01020300" gives first 1, second
        // 2, third 3, and returns "3.2.1".
        var v1 = hexSv.substring(0, 2).removePrefix("0")
        if (v1.isBlank()) v1 = "0"
        var first = v1.toInt(16)
        var v2 = hexSv.substring(2, 4).removePrefix("0")
        if (v2.isBlank()) v2 = "0"
        var second = v2.toInt(16)
        var v3 = hexSv.substring(4, 6).removePrefix("0")
        if (v3.isBlank()) v3 = "0"
        var third = v3.toInt(16)

        return "$third.$second.$first"
    }

    /**
     * 2 为配网包指令 3 取设备属性指令 10 为询问状态指令 返回格式相同
     */
    internal fun getCmd2_3_10Result(
        bleData: String,
        deviceProtocol: String
    ): MutableMap<String, Any> {
        var realData = bleData

        var propertys = mutableMapOf<String, Any>()

        var step = 0

        // Each record is a type byte, a length byte, a dpid byte, then length minus one value
        // bytes, since the length counts the dpid. For example, "0103050A0B" yields dpid "05" and
        // value "0A0B".
        while (step < realData.length) {
            var dpLength = 0
            try {
                val dataType = realData.substring(step, step + 2)
                step += 2
                dpLength = realData.substring(step, step + 2).removePrefix("0").toInt(16)
                step += 2
                // A zero length marks the end of the data.
                if (dpLength == 0) { // 到了数据结尾
                    break
                }
            } catch (e: Exception) {
                e.printStackTrace()
                break
            }
            val dpid = realData.substring(step, step + 2)
            step += 2
            val value = realData.substring(step, step + (dpLength - 1) * 2).also {
                step += it.length
            }

            //到这儿说明 该包未处理完
            val dpidKey = Conversion.litStrHexToInt(dpid).toString()
            // Values of up to 4 bytes become integers. Longer values are decoded as UTF-8 text
            // unless the protocol is "01", which keeps the raw hex.
            val dpidValue: Any = when {
                value.length <= 8 -> Conversion.litStrHexToInt(value)
                deviceProtocol != "01" -> {
                    Conversion.strHexToBytes(value).run {
                        String(this, Charsets.UTF_8)
                    }
                }
                else -> value
            }
            // A repeated dpid overwrites the earlier value.
            propertys.put(dpidKey,dpidValue)
        }

        return propertys
    }


}
