/*
 * Checks BLE framing without a device. A command longer than one package is split by BlePackage,
 * reassembled by BleAssemblyPkgParser, and handed to BleCmdResultBuildParser, which dispatches it
 * to the unbound-device listener registered for the BleDevice's MAC. A single-package status frame
 * takes the same path, and a frame with a flipped CRC bit makes the parser throw.
 */
package com.sydanor.net

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.api.NetApi
import com.sydanor.net.lan.ble.parser.BleAssemblyPkgParser
import com.sydanor.net.lan.ble.parser.BleCmdResultBuildParser
import com.sydanor.net.lan.ble.parser.CRC8VerifyException
import com.sydanor.net.lan.ble.pojo.BleCmd12Result
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import com.sydanor.net.lan.ble.pojo.BlePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleFrameTest {

    @Test
    fun framesRoundTripWithCrcReachTheCmdListenersAndABadCrcIsRefused() {
        // a cmd 3 property report long enough for three packages: dpid n = 0xff for n in 1..10
        val order = (1..10).joinToString("") { "0302" + Conversion.intToHexStr(it, 2) + "ff" }
        // 10 entries of 4 bytes give 40 bytes, and at 17 data bytes per package that needs 3
        // packages.
        val frames = BlePackage.reqCmdToPkg(order).map { Conversion.bytes2StrHex(it.toHexCmdToBytes()) }
        assertEquals(3, frames.size)

        val parser = BleAssemblyPkgParser()
        // hasNext stays true while more packages are expected and turns false on the last one,
        // after which getData returns the joined payload.
        assertTrue(parser.hasNext(BlePackage.respDataToPkg(frames[0])))
        assertTrue(parser.hasNext(BlePackage.respDataToPkg(frames[1])))
        assertFalse(parser.hasNext(BlePackage.respDataToPkg(frames[2])))

        val mac = "11:22:33:44:55:66"
        val results = mutableListOf<Pair<Int, BleCmdResult>>()
        NetApi.addUnBindDeviceCmdResultListener(null, mac) { cmd, result, _ -> results.add(cmd to result) }
        val device = BleDevice(mac, "TT")
        BleCmdResultBuildParser.parseAndDispatcher(device, parser.getData())
        // the cmd 12 config-net status (a single package) reaches the same listener
        val status = Conversion.bytes2StrHex(BlePackage.reqCmdToPkg("0c0102")[0].toHexCmdToBytes())
        // The same parser takes a new command after getData, so it is ready again once its last
        // package has been read.
        assertFalse(parser.hasNext(BlePackage.respDataToPkg(status)))
        BleCmdResultBuildParser.parseAndDispatcher(device, parser.getData())

        assertEquals(3, results[0].first)
        assertEquals(255, (results[0].second as BleCmd2Or3Or10Result).propertys!!["10"])
        assertEquals(12, results[1].first)
        assertEquals(2, (results[1].second as BleCmd12Result).status)

        // The first 38 hex chars are the 19-byte package and the last 2 are its CRC, so xor 0x01
        // changes the CRC only.
        val bad = frames[0].substring(0, 38) + Conversion.intToHexStr(frames[0].substring(38).toInt(16) xor 0x01, 2)
        assertThrows(CRC8VerifyException::class.java) { parser.hasNext(BlePackage.respDataToPkg(bad)) }
    }
}
