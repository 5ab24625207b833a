/*
 * Wraps one BLE scan result held as hex: the first 50 chars are the advertising part, and the
 * rest, less a leading run of twelve zeros, is the scan-response part. Most fields are sliced from
 * fixed char ranges of those two strings on every read, while deviceId is cached once it is
 * filled. Instances come only from parse and copy.
 */
package com.sydanor.net.lan.ble.parser

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.device.abs.DeviceNetType
import java.lang.ref.WeakReference

/**
 * @brief ble扫描广播包解析器
 */
class BleScanPkgParser private constructor(hex: String) {

    @Transient
    var bleDevice: WeakReference<BleDevice> = WeakReference(null)
    var scanTime: Long = System.currentTimeMillis()
        private set

    /**
     * BLE广播部分的包
     */
    @Transient
    var boardcastPkg: String = hex.substring(0, 50)


    /**
     * BLE广播信息中的通用部分的数据
     */
    val deviceProtocol get() = boardcastPkg.substring(22, 24)

    /**
     * 网络类型
     */
    private var netType: DeviceNetType? = null
    /**
     * A network type set by copy wins; otherwise the code at chars 24-26 is looked up, and BLE is
     * used when that lookup gives null.
     */
    val deviceNetType
        get() = netType ?: DeviceNetType.switch(boardcastPkg.substring(24, 26)) ?: DeviceNetType.BLE

    /**
     * 设备品牌id
     */
    val productId get() = Conversion.strHexToStr(boardcastPkg.substring(26, 38))


    /**
     * 广播包中的mac 按字节倒序排列
     */
    @Deprecated("用deviceMacByAndroid替代")
    private val deviceMacByBoardcast: String
        get() {
            val deviceMac: String? = boardcastPkg.substring(38, 50)
            val sb = StringBuilder()
            // Walks byte pairs from the end, so "112233445566" becomes "66:55:44:33:22:11".
            for (i in deviceMac!!.length - 1 downTo 0 step 2) {
                sb.apply {
                    append(deviceMac[i - 1])
                    append(deviceMac[i])
                    append(":")
                }
            }
            return sb.toString().removeSuffix(":")
        }


    //android api获取的mac地址
    var deviceMacByAndroid: String = "00:00:00:00:00:00:00:00"
        internal set


    /**
     * 扫描包内容
     */
    @Transient
    var scanPkg: String = hex.substring(50).removePrefix("000000000000")

    /**
     * 设备名
     */
    val deviceName get() = Conversion.strHexToStr(scanPkg.substring(4, 8))


    /**
     * 设备唯一Id
     */
    var deviceId = ""
        get() {
            // An empty value or "0" counts as unset; the id is then taken once from scanPkg chars
            // 14-34, which is 20 hex chars, and kept.
            if (field.removePrefix("0").isBlank()) {
                //未设置时 取扫描包中的id
                field = scanPkg.substring(14, 34).lowercase()
            }
            return field
        }


    /**
     * 是否绑定
     */
    val isBind get() = scanPkg.substring(12, 14) == "01"


    fun copy(dNetType: DeviceNetType): BleScanPkgParser {
        // The stored parts are built again, then the values not held in the hex are carried over.
        return BleScanPkgParser(boardcastPkg + scanPkg).apply {
            // Needed because the constructor strips the zero prefix from the rebuilt tail a second
            // time.
            scanPkg = this@BleScanPkgParser.scanPkg
            netType = dNetType
            scanTime = this@BleScanPkgParser.scanTime
            bleDevice = this@BleScanPkgParser.bleDevice
            deviceMacByAndroid = this@BleScanPkgParser.deviceMacByAndroid
        }
    }

    companion object {
        fun parse(bytes: ByteArray?): BleScanPkgParser? {
            return parse(Conversion.bytes2StrHex(bytes))
        }

        fun parse(hexStr: String): BleScanPkgParser? {
            // At least 86 hex chars, that is 43 bytes, are needed.
            return if (hexStr.length > 85) {
                BleScanPkgParser(hexStr)
            } else null
        }
    }
}
