package com.sydanor.net

import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.lan.ble.parser.BleAssemblyPkgParser
import com.sydanor.net.lan.ble.parser.CRC8VerifyException
import com.sydanor.net.lan.ble.pojo.BlePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BleFrameTest {

    @Test
    fun framesRoundTripWithCrcAndABadCrcIsRefused() {
        // a cmd 3 set-property order long enough for three packages
        val order = "0302" + "01ff".repeat(20)
        val frames = BlePackage.reqCmdToPkg(order).map { Conversion.bytes2StrHex(it.toHexCmdToBytes()) }
        assertEquals(3, frames.size)

        val parser = BleAssemblyPkgParser()
        assertTrue(parser.hasNext(BlePackage.respDataToPkg(frames[0])))
        assertTrue(parser.hasNext(BlePackage.respDataToPkg(frames[1])))
        assertFalse(parser.hasNext(BlePackage.respDataToPkg(frames[2])))
        assertEquals(order.uppercase(), parser.getData().substring(0, order.length).uppercase())

        val bad = frames[0].substring(0, 38) + (frames[0].substring(38).toInt(16) xor 0x01).let { Conversion.intToHexStr(it, 2) }
        assertThrows(CRC8VerifyException::class.java) { parser.hasNext(BlePackage.respDataToPkg(bad)) }
    }
}
