/*
 * Pins the hex and integer helpers of Conversion and the CRC8Util checksum. It covers byte and hex
 * conversion in both directions, big and little endian integer formatting to a fixed width, width
 * padding, and a CRC check over a frame shaped like a BLE package.
 */
package com.sydanor.common

import com.sydanor.common.utils.julio.CRC8Util
import com.sydanor.common.utils.julio.Conversion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversionTest {

    @Test
    fun hexAndIntRules() {
        assertEquals("", Conversion.bytes2StrHex(null))
        // Bytes print as unsigned uppercase, so -1 becomes FF and -128 becomes 80; parsing accepts
        // mixed case.
        assertEquals("00FF7F80", Conversion.bytes2StrHex(byteArrayOf(0, -1, 127, -128)))
        assertArrayEquals(byteArrayOf(0, -1, 127, -128), Conversion.strHexToBytes("00ff7F80"))
        assertEquals("80", Conversion.intToHexStr(0 or 0x80, 2))
        assertEquals("0000012C", Conversion.intToHexStr(300, 8))
        // little endian: 4-byte timestamp and one UTF-16LE char
        assertEquals("2C010000", Conversion.intToHexStrLit(300, 8))
        assertEquals("4100", Conversion.intToHexStrLit('A'.code, 4))
        // The bytes are read low first, so 2C 01 gives 0x012C, which is 300.
        assertEquals(300, Conversion.litStrHexToInt("2C01"))
        assertEquals(0xAB, Conversion.byteStrToInt("ab"))
        assertEquals("TT", Conversion.strHexToStr("5454"))
        assertEquals("5454", Conversion.strToStrHex("TT"))
    }

    @Test
    fun adjustWidthPadsRightByDefaultAndLeftOnRequest() {
        // A short input is padded with 0 on the right by default and on the left when false is
        // passed; a long input is cut at the end, keeping its leading chars.
        assertEquals("AB00", Conversion.adjustWidthBaseStr("AB", 4))
        assertEquals("0A", Conversion.adjustWidthBaseStr("a".uppercase(), 2, false))
        assertEquals("ABCD", Conversion.adjustWidthBaseStr("ABCDEF", 4))
    }

    @Test
    fun crc8OverA19ByteFrame() {
        // version + pkgSn + 17 bytes of data, as BlePackage frames it
        val frame = "01" + "80" + Conversion.adjustWidthBaseStr("0004" + Conversion.intToHexStrLit(0x5F5E1000, 8), 34)
        // 01 and 80 are 4 hex chars and the padded data is 34 (17 bytes), giving 38 chars, or 19
        // bytes.
        assertEquals(38, frame.length)
        // CRC-8/MAXIM check value of "123456789" is 0xA1
        assertEquals(0xA1, CRC8Util.getCRC8("123456789".toByteArray()))
        val crc = CRC8Util.getCRC8FromHexStr(frame)
        assertEquals(2, crc.length)
        // A CRC-8 appended to its data makes the CRC of the whole come out 0, so a receiver can
        // check a frame in one pass.
        assertEquals(0, CRC8Util.getCRC8(Conversion.strHexToBytes(frame + crc)))
    }
}
