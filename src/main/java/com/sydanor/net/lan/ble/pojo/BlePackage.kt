/*
 * Splits outgoing hex commands into 40-char packets and slices incoming ones; each packet is 2
 * chars version, 2 chars serial, 34 chars data and 2 chars CRC8. reqCmdToPkg fills every field and
 * computes the CRC, while respDataToPkg only checks length and slices, so callers must call
 * verifyCrc8 themselves. Bit 7 of the serial marks the last packet, and its low seven bits give
 * the index.
 */
package com.sydanor.net.lan.ble.pojo

import com.sydanor.common.utils.julio.CRC8Util
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.lan.ble.parser.CRC8VerifyException

/**
 * @brief 一个完整的蓝牙sdk交互拆包后的独立的包 对应一次有效数据收发
 * (2)包版本 id
 * (2)包序号
 * (34)数据
 * (2)CRC8校验
 */
class BlePackage {

    /**
     * 包版本号
     */
    var version = "01"


    /**
     * 包序号
     * 当其中的Bit7为1时 表明为最后一包数据
     */
    lateinit var pkgSn: String

    /**
     * 具体的下发数据 34位十六进制
     */
    lateinit var data: String

    /**
     * crc8校验
     */
    lateinit var crc8: String


    var isLastPkg = false
        get() {
            // Serial "83" gives 0x83 and 0x80 = 0x80, so the result is true; a string left blank
            // after stripping becomes "0" because toInt(16) cannot parse an empty one.
            return pkgSn.removePrefix("0").ifBlank { "0" }.toInt(16) and 0b1000_0000 == 0b1000_0000
        }

    var pkgIndex = -1
        get() {
            if (field == -1) {
                // Setting and then flipping bit 7 clears it, so "83" gives 3; -1 marks the value
                // as not yet read, and the result is cached.
                field =
                    pkgSn.removePrefix("0").ifBlank { "0" }.toInt(16) or 0b1000_0000 xor 0b1000_0000
            }
            return field
        }

    /**
     * 构造完整的并格式正确的十六进制指令串
     */
    fun toHexCmd(): String {
        return "$version${pkgSn}${data}${crc8}"
    }

    fun toHexCmdToBytes() = Conversion.strHexToBytes(toHexCmd())

    /**
     * 校验crc8
     */
    fun verifyCrc8(): Boolean {
        val src = "${version}${pkgSn}${data}"
        val crc8Str = CRC8Util.getCRC8FromHexStr(src)
        return crc8Str.equals(crc8, ignoreCase = true)
    }

    companion object {
        /**
         * 构建发送指令包报
         * 原始数据
         * <p>
         * (2)包版本 id
         * (2)包序号
         * (34)数据
         * (2)CRC8校验
         */
        @JvmStatic
        fun reqCmdToPkg(cmdOrder: String, dataLen: Int = 34, version: String = "01"): List<BlePackage> {
            /**
             * 拆分成一个个独立包; 每个包中的数据 两个hex代表一个 Byte.
             */
            val list = arrayListOf<BlePackage>()
            val remain = cmdOrder.length % dataLen
            // Example: 80 chars with dataLen 34 gives remain 12 and 3 packets with serials "00",
            // "01" and "82", the last carrying 12 chars; 68 chars gives 2 packets ending with "81"
            // and a full 34; an empty string gives an empty list.
            val pkgCount = cmdOrder.length / dataLen + if (remain == 0) 0 else 1
            (0 until pkgCount).forEach { i: Int ->
                val start = dataLen * i
                val pkgSn: String
                // 最后一包的序号 Bit7 置位
                val tmpSize = when {
                    (i < (pkgCount - 1)) -> {
                        pkgSn = Conversion.intToHexStr(i, 2)
                        dataLen
                    }
                    (remain != 0) -> {
                        pkgSn = Conversion.intToHexStr(i or 0x80, 2)
                        remain
                    }
                    else -> {
                        pkgSn = Conversion.intToHexStr(i or 0x80, 2)
                        dataLen
                    }
                }
                val dataStr = cmdOrder.substring(start, start + tmpSize)

                list += BlePackage().apply {
                    this.pkgSn = pkgSn
                    this.version = version
                    // Short final data is brought to 34 chars so every packet has the same size.
                    data = Conversion.adjustWidthBaseStr(dataStr, 34, true)
                    crc8 = CRC8Util.getCRC8FromHexStr("${version}${this.pkgSn}${this.data}")
                }
            }
            return list
        }

        /**
         * 通用的解析 处理类 拆包. 不处理业务数据
         */
        @JvmStatic
        @Throws(CRC8VerifyException::class)
        fun respDataToPkg(cmdOrder: String): BlePackage {
            ///验证数据是否完整
            if (cmdOrder.length != 40) {
                // Thrown for a wrong length too, before any CRC is looked at.
                throw CRC8VerifyException(cmdOrder, "ble数据不等于40")
            }
            return BlePackage().apply {
                this.version = cmdOrder.subSequence(0, 2).toString()
                this.pkgSn = cmdOrder.substring(2, 4)
                this.data = cmdOrder.substring(4, 38)
                this.crc8 = cmdOrder.substring(38, 40)
            }
        }

        @JvmStatic
        @Throws(CRC8VerifyException::class)
        fun respDataToPkg(cmdOrders: List<String>): List<BlePackage> {
            val ret = arrayListOf<BlePackage>()
            // An exception from any element leaves the method, so no partial list is returned.
            cmdOrders.forEach {
                ret.add(respDataToPkg(it))
            }
            return ret
        }

    }
}
