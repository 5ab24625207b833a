package com.sydanor.net

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.standin.CloudTcpStandIn
import com.sydanor.standin.WifiDeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WifiDeviceTest {

    private val did = "a1b2c3d4e5f60708"
    private val standIn = WifiDeviceStandIn(did)
    private val cloud = CloudTcpStandIn().attach(standIn)

    @After
    fun stop() {
        standIn.stop()
        cloud.stop()
    }

    @Test
    fun foundByUdpThenCommandedOverLanAndOverTheCloud() {
        standIn.start()
        cloud.start()
        NetTestEnv.start(cloud.port)

        val device = SingleWifiDevice().apply {
            deviceId = did
            deviceKey = "key0001"
            ip = "127.0.0.1"
            port = cloud.port
        }
        DeviceManage.addDevice(device)

        // UDP discovery gives the LAN address and the device goes online
        NetApi.wifiUdpServer.startSearchDevices()
        // The broadcast is resent on each wait step, so one lost or early packet does not end the
        // discovery.
        NetTestEnv.waitUntil(step = { NetApi.wifiUdpServer.sendBroadcast() }) { NetApi.lanCanFindDevice(did) && device.checkOnline == 1 }
        assertEquals("127.0.0.1", device.localhostTcpIpAddress)
        assertEquals(1, device.checkOnline)

        // a command over the LAN changes the stand-in's state and its reply reaches the listeners
        val lanReplies = CopyOnWriteArrayList<JSONObject>()
        NetApi.addWifiDeviceSendMessageToClientListener(null, did) { json, _ -> lanReplies.add(json) }
        device.letDeviceOn()
        NetTestEnv.waitUntil { lanReplies.any { it.getIntValue("cmd") == 3 } && device.checkOpen == 1 }
        assertTrue(standIn.isOn)

        // with the LAN link gone the command goes through the cloud link
        standIn.stop()
        NetApi.wifiUdpServer.removeDeviceLanCache(did)
        val serverMessages = CopyOnWriteArrayList<Map<String, String>>()
        NetApi.addServerSendMessageToClientListener(null, did) { map, _ -> serverMessages.add(map) }
        device.letDeviceOff()
        // The wait needs both a publish from the cloud and checkOpen at 0.
        NetTestEnv.waitUntil { serverMessages.any { it["cmd"] == "publish" } && device.checkOpen == 0 }
        assertFalse(standIn.isOn)
        assertTrue(cloud.received.any { it["cmd"] == "subscribe" && it["device_id"] == did })
    }
}
