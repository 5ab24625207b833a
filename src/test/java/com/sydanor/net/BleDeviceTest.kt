package com.sydanor.net

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.getEnableNotify
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.pojo.BleCmd12Result
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmd8KeepHeartResult
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import com.sydanor.standin.BleDeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BleDeviceTest {

    private val mac = "C8:47:8C:10:20:30"
    private val standIn = BleDeviceStandIn(mac, networks = mapOf("home" to "pass1234"))

    @Before
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        standIn.start()
        NetTestEnv.start()
    }

    @After
    fun stop() {
        BleHelper.stopScan()
        BleHelper.ble.disconnectAll()
        DeviceManage.clear()
        standIn.stop()
    }

    @Test
    fun scanFindsTheStandInAndParsesItsAdvertisement() {
        // A copy-on-write list is used because waitUntil reads it while listener callbacks may be
        // adding to it.
        val found = CopyOnWriteArrayList<BleScanPkgParser>()
        NetApi.addDiscovertyBleDeviceListener(null) { found.add(it) }
        BleHelper.startScan()
        NetTestEnv.waitUntil { found.isNotEmpty() }

        val parsed = found[0]
        assertEquals(standIn.deviceId, parsed.deviceId)
        assertEquals("TTP001", parsed.productId)
        assertEquals(DeviceNetType.BLE, parsed.deviceNetType)
        assertEquals(mac, parsed.deviceMacByAndroid)
        assertFalse(parsed.isBind)
    }

    /** A managed device for the stand-in, found by a scan (which ties its address to its id), then connected through BleHelper. */
    private fun connectBound(): SingleBleDevice {
        val device = SingleBleDevice().apply {
            deviceId = standIn.deviceId
            deviceKey = "key0000001"
        }
        standIn.deviceKey = device.deviceKey
        DeviceManage.addDevice(device)
        BleHelper.startScan()
        // Waiting for bleDevice ensures the scan has matched this id, so macAddress is known
        // before connect; scanning stops once the match is made.
        NetTestEnv.waitUntil { device.bleDevice != null }
        BleHelper.stopScan()
        BleHelper.connect(device.macAddress)
        // The link counts as ready only once notify is enabled as well, and nothing is sent until
        // both conditions hold.
        NetTestEnv.waitUntil { BleHelper.isConnect(mac) && BleHelper.getBleDevice(mac)!!.getEnableNotify() }
        return device
    }

    @Test
    fun connectEnablesNotifyAndTheDeviceAnswersTheAppsQueries() {
        val device = connectBound()
        assertEquals(mac, device.macAddress)
        // checkOnline uses 1 for online.
        assertEquals(1, device.checkOnline)
        // on ready the device is asked for its info (cmd 0) and checks the config with its key (cmd 1)
        NetTestEnv.waitUntil { device.firmwareVersion == "1.0.2" && device.isConfigSuccess }
    }

    @Test
    fun aPropertyCommandChangesTheDeviceAndItsResultReachesTheListener() {
        val device = connectBound()
        val results = CopyOnWriteArrayList<Pair<Int, BleCmdResult>>()
        NetApi.addBleCmdResultListener(null, standIn.deviceId) { cmd, result, _ -> results.add(cmd to result) }

        device.letDeviceOn()
        NetTestEnv.waitUntil { results.any { it.first == 3 } && device.checkOpen == 1 }
        assertTrue(standIn.isOn)
        // propertys maps dpid strings to values, and 255 on dpid 1 is the on state that
        // letDeviceOn set.
        assertEquals(255, (results.first { it.first == 3 }.second as BleCmd2Or3Or10Result).propertys!!["1"])
        // the device reports its whole state after the change
        NetTestEnv.waitUntil { results.any { it.first == 10 } }
    }

    @Test
    fun configNetReportsItsStatusesToTheUnboundListener() {
        val results = CopyOnWriteArrayList<Pair<Int, BleCmdResult>>()
        // Keyed by MAC: a device being configured has no managed device, so its results come
        // through the unbound listener.
        NetApi.addUnBindDeviceCmdResultListener(null, mac) { cmd, result, _ -> results.add(cmd to result) }
        // Config-net mode is opened before connecting with isConfigDevice and is closed by
        // endConfigNet once status 0 arrives.
        BleHelper.startConfigNet(null)
        BleHelper.connect(mac, isConfigDevice = true)
        NetTestEnv.waitUntil { BleHelper.isConnect(mac) && BleHelper.getBleDevice(mac)!!.getEnableNotify() }

        // This bare SingleBleDevice only builds and frames the cmd 1 payload; it is never added to
        // DeviceManage.
        val device = SingleBleDevice()
        val order = device.getBleToDeviceSendConfigNetInfoCmd1("open0001", "home", "pass1234", deviceKey = "key0000001")
        NetApi.getBleSender().sendMessage(BleLockMessage(device.reqCmdToBlePkg(order), BleHelper.getBleDevice(mac), 1))
        NetTestEnv.waitUntil { results.any { (it.second as? BleCmd12Result)?.status == 0 } }
        BleHelper.endConfigNet()

        assertEquals(0, results.first { it.first == 1 }.second.res)
        // The cmd 12 statuses arrive in the order 1, 2, 0, and the wait above ends on 0, so all
        // three are in the list.
        assertEquals(listOf(1, 2, 0), results.filter { it.first == 12 }.map { (it.second as BleCmd12Result).status })
        assertTrue(standIn.isBound)
        assertEquals("home", standIn.ssid)
    }

    @Test
    fun aFrameWithABadCrcFromTheDeviceIsRefused() {
        val results = CopyOnWriteArrayList<Pair<Int, BleCmdResult>>()
        NetApi.addUnBindDeviceCmdResultListener(null, mac) { cmd, result, _ -> results.add(cmd to result) }
        BleHelper.connect(mac)
        NetTestEnv.waitUntil { BleHelper.isConnect(mac) && BleHelper.getBleDevice(mac)!!.getEnableNotify() }
        val device = SingleBleDevice()

        standIn.corruptNextFrame = true
        // Two heartbeats with different arguments are sent. corruptNextFrame spoils only the frame
        // of the first answer.
        NetApi.getBleSender().sendMessage(BleLockMessage(device.reqCmdToBlePkg(device.getBleKeepHeartCmd8(1)), BleHelper.getBleDevice(mac), 8))
        NetApi.getBleSender().sendMessage(BleLockMessage(device.reqCmdToBlePkg(device.getBleKeepHeartCmd8(2)), BleHelper.getBleDevice(mac), 8))
        NetTestEnv.waitUntil { results.isNotEmpty() }
        // After the first result, this pause lets any late answer arrive, so the single-result
        // check cannot pass too early.
        Thread.sleep(300)

        // both heartbeats reached the device; only the answer with an intact frame reached the app
        assertEquals(2, standIn.received.count { it.startsWith("0804") })
        assertEquals(listOf("080402000000"), results.map { (it.second as BleCmd8KeepHeartResult).data!!.substring(0, 12) })
    }
}
