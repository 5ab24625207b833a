package com.sydanor.app.upkeep

import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.check.SyncLocalDeviceChecker
import com.sydanor.app.lib.http.HttpModel
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.addLocalDevice
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.app.lib.repository.loginInfo
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.net.NetTestEnv
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.standin.CloudTcpStandIn
import com.sydanor.standin.WifiDeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's daemon (AppDeamon and the checkers AppInit registers once the terms are agreed), with a Wi-Fi device of
 * the account online at the stand-in cloud: it finds the device on the LAN, keeps the cloud link (subscription,
 * heartbeat when the link has been quiet for 50 s, looked at in the daemon's rounds at most every 45 s, so up to
 * about 100 s after the last message) and so hears when the device goes offline.
 */
@RunWith(RobolectricTestRunner::class)
class DaemonTest {

    private val did = "%016x".format(System.nanoTime())
    private val device = WifiDeviceStandIn(did)
    private val cloud = CloudTcpStandIn().attach(device)

    @After
    fun logOut() {
        Repository.clearAllMMKV()
        AppParams.token = ""
        device.stop()
        cloud.stop()
        AppDriver.server.tcpPort = 0
        NetStatusManager.isEnableToInternet = false
    }

    private fun subscribes() = cloud.received.count { it["cmd"] == "subscribe" && it["device_id"] == did }

    @Test
    fun theDaemonKeepsTheCloudLinkAndHearsADeviceGoOffline() {
        device.start()
        cloud.start()
        AppDriver.onLoopback(cloud.port)
        AppDriver.startLoggedIn {
            runBlocking { Repository.globalRepository.toAddBindDevice(did, "key0001", "1002", "1.0.0", JSONObject()).await() }
            AppDriver.server.reportDeviceState(did, JSONObject().fluentPut("online", true))
        }
        // on Wi-Fi with internet, as Android's network callback reports it
        NetStatusManager.callbackImpl.setCurrentNetType(NetType.WIFI)
        NetStatusManager.isEnableToInternet = true
        // the daemon starts 3 s after the terms were agreed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val app = DeviceManage.findDeviceById(did) as WifiBleDevice

        NetTestEnv.waitUntil(20_000) { app.checkLocalhostOnline == 1 && app.checkSubscribeServer }
        NetTestEnv.waitUntil(115_000) { cloud.received.any { it["cmd"] == "keep" } }

        // Wi-Fi drops and comes back: the subscription is gone, and the daemon's next round (up to 45 s) makes it again
        val before = subscribes()
        NetStatusManager.callbackImpl.setCurrentNetType(NetType.NONE)
        NetStatusManager.callbackImpl.setCurrentNetType(NetType.WIFI)
        NetTestEnv.waitUntil(50_000) { subscribes() > before && app.checkSubscribeServer }

        // the device stops answering: the cloud tells the subscribed app, which shows it offline
        device.powerOff()
        NetTestEnv.waitUntil { app.checkOnline == 0 }
    }

    /** A device bound while offline stays in the local store until the cloud takes the bind; a refused call is retried. */
    @Test
    fun aDeviceBoundOfflineIsKeptWhileTheCloudRefusesAndBoundLater() {
        val repository = Repository.globalRepository
        AppDriver.logIn()
        val formerOwner = repository.loginInfo
        runBlocking { repository.toAddBindDevice(did, "key0001", "1002", "1.0.0", JSONObject()).await() }
        AppDriver.logIn()
        repository.addLocalDevice(LocalDevicePo().apply {
            deviceId = did; deviceKey = "key0001"; produceId = "1002"; macAddress = "AA:BB:CC:DD:EE:01"
        })
        // the cloud refuses: the device is still bound to its former owner
        SyncLocalDeviceChecker.onAppDeamonCheck()
        assertFalse("kept while refused", AppDriver.idleUntil(3_000) { Repository.localBleDeviceMMKV.containsKey(did) != true })

        val owner = repository.loginInfo
        repository.loginInfo = formerOwner
        runBlocking { HttpModel.toUnbindDevice(did, "key0001").await() }
        repository.loginInfo = owner
        SyncLocalDeviceChecker.onAppDeamonCheck()
        assertTrue("synced", AppDriver.idleUntil { Repository.localBleDeviceMMKV.containsKey(did) != true })
        assertTrue("bound at the cloud", AppDriver.server.deviceState(did) != null)
    }
}
