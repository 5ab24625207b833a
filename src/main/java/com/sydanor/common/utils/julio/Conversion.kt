/*
 * Converts between uppercase hex text, byte arrays, integers and UTF-8 strings; the text and
 * little-endian helpers build on strHexToBytes, bytes2StrHex and intToHexStr.
 */
package com.sydanor.common.utils.julio

/**
 * 十六进制字符串与字节、整数之间的转换(大写十六进制)
 */
object Conversion {

    private const val HEX = "0123456789ABCDEF"

    /**
     * 字节数组 -> 十六进制字符串, null 返回 ""
     */
    fun bytes2StrHex(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // High nibble first: 0x3A gives "3A"; masking with 0xFF keeps a negative byte from
            // indexing outside the table.
            sb.append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * 十六进制字符串 -> 字节数组(奇数长度时前补0)
     */
    fun strHexToBytes(hex: String): ByteArray {
        val s = if (hex.length % 2 == 0) hex else "0$hex"
        // "ABC" becomes "0ABC", giving 0x0A 0xBC; a non-hex character makes toInt(16) throw
        // NumberFormatException.
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun hexStringToBytes(hex: String): ByteArray = strHexToBytes(hex)

    /**
     * 整数 -> 大端十六进制, 补0到 width 个字符
     */
    fun intToHexStr(value: Int, width: Int): String {
        val hex = Integer.toHexString(value).uppercase()
        // An over-long result keeps the low digits: 0x1234 at width 2 gives "34", and -1 at width
        // 4 gives "FFFF".
        return if (hex.length >= width) hex.substring(hex.length - width) else hex.padStart(width, '0')
    }

    /**
     * 整数 -> 小端十六进制, width 个字符(width/2 个字节)
     */
    fun intToHexStrLit(value: Int, width: Int): String {
        val big = intToHexStr(value, width)
        val sb = StringBuilder(width)
        var i = big.length
        // Swaps byte pairs end to start: 0x1234 at width 4 gives "1234" and then "3412".
        while (i >= 2) {
            sb.append(big, i - 2, i)
            i -= 2
        }
        return sb.toString()
    }

    /**
     * 一个字节的十六进制 -> 0..255
     */
    fun byteStrToInt(hex: String): Int = hex.toInt(16) and 0xFF

    /**
     * 小端十六进制(不超过4字节) -> Int
     */
    fun litStrHexToInt(hex: String): Int {
        var result = 0L
        val bytes = strHexToBytes(hex)
        for (i in bytes.indices.reversed()) {
            // Bytes are taken last to first, so "3412" yields 0x1234.
            result = (result shl 8) or (bytes[i].toLong() and 0xFF)
        }
        return result.toInt()
    }

    /**
     * 十六进制 -> 字符串
     */
    fun strHexToStr(hex: String): String = String(strHexToBytes(hex), Charsets.UTF_8)

    /**
     * 字符串 -> 十六进制
     */
    fun strToStrHex(s: String): String = bytes2StrHex(s.toByteArray(Charsets.UTF_8))

    /**
     * 补0到 width 个字符: padRight 为 true 时在右边补, 否则在左边补; 超长截断
     */
    fun adjustWidthBaseStr(s: String, width: Int, padRight: Boolean = true): String {
        // Truncation keeps the start when padding right and the end otherwise: "ABCDE" at width 3
        // gives "ABC" or "CDE".
        if (s.length >= width) return if (padRight) s.substring(0, width) else s.substring(s.length - width)
        return if (padRight) s.padEnd(width, '0') else s.padStart(width, '0')
    }
}
