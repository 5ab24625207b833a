/*
 * Computes a one-byte CRC bit by bit, least significant bit first with reflected value 0x8C, and
 * can take its input and give its result as hex text through Conversion.
 */
package com.sydanor.common.utils.julio

/**
 * CRC-8/MAXIM (多项式 0x31 反射, 初值 0)
 */
object CRC8Util {

    fun getCRC8(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x01 != 0) (crc ushr 1) xor 0x8C else crc ushr 1
            }
        }
        return crc and 0xFF
    }

    /**
     * 十六进制数据的 CRC8, 两个十六进制字符(与 Conversion 同为大写)
     */
    fun getCRC8FromHexStr(hex: String): String = Conversion.intToHexStr(getCRC8(Conversion.strHexToBytes(hex)), 2)
}
