/*
 * Drives the app under Robolectric through each way of adding a device, from a logged-in start to
 * the page that ends the flow, against device and server objects that answer on loopback. Setup
 * grants the permissions the flows check, turns the shadow Bluetooth adapter on and points the
 * device addresses at loopback. Each test then registers cleanup in stops, which logOut drains
 * after closing the app and resetting the process-wide device list, storage and token. The helpers
 * next and fragmentOf take started screens one at a time, in the order the app starts them.
 * runClock moves the main looper's clock in steps while real sleeps let the socket and HTTP
 * threads work.
 */
package com.sydanor.app.add

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.sydanor.app.R
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.device.ConfigNetSuccessFragment
import com.sydanor.app.ui.page.device.wifi.InputWifiPwdFragment
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.lib.repository.setWifiInfo
import com.sydanor.common.utils.WifiUtils
import com.sydanor.app.ui.page.device.wifi.WifiConfigNetFail2Fragment
import com.alipay.android.phone.scancode.export.adapter.MPScanActivity
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.ui.page.main.index.IndexFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.tcp.TcpConstant
import com.sydanor.net.lan.udp.UdpConstant
import com.sydanor.standin.BleDeviceStandIn
import com.sydanor.standin.WifiDeviceStandIn
import com.sydanor.tiny.mpaas.api.MpaasApi
import kotlinx.coroutines.runBlocking
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Each way of adding a device, from the app's start against the stand-in server and devices. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceTest {

    /**
     * Cleanup for the devices a test starts, added as soon as each one is started and run only in
     * logOut.
     */
    private val stops = mutableListOf<() -> Unit>()

    @Before
    fun setUp() {
        // With these granted, permission checks report success, so no flow stops to ask the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.CAMERA
        )
        // The shadow adapter reports Bluetooth as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // the device's config address (its hotspot) and the LAN broadcast, pointed at loopback by their settings
        TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS = "127.0.0.1"
        UdpConstant.UDP_BOARDCAST_ADDRESS = "127.0.0.1"
        // the phone is on Wi-Fi (the home network, then the device's hotspot)
        NetStatusManager.callbackImpl.setCurrentNetType(NetType.WIFI)
    }

    /**
     * Resets the shared singletons a test filled (device list, MMKV storage, token), so the next
     * test starts logged out with no devices.
     */
    @After
    fun logOut() {
        AppDriver.closeAll()
        // Each stop runs in runCatching, so one that throws does not keep the rest from running.
        stops.forEach { runCatching(it) }
        BleHelper.stopScan()
        DeviceManage.clear()
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    /**
     * The cast to T is unchecked, so asking for the wrong page type fails only where the caller
     * uses the result.
     */
    private fun <T : Fragment> fragmentOf(activity: Activity): T {
        @Suppress("UNCHECKED_CAST")
        return (activity as JumpActivity).supportFragmentManager.findFragmentByTag("jump_fragment_tag") as T
    }

    /**
     * Each call consumes one started activity, so calls must follow the order in which the flow
     * opens its screens.
     */
    private fun <T : Fragment> next(): T = fragmentOf(AppDriver.nextActivity())

    /**
     * Searches every window, including dialogs and popups; if the view is missing, the safe call
     * yields null and the assertion names the id.
     */
    private fun click(id: Int) = assertNotNull("view $id shown", AppDriver.findInWindows<View>(id)?.performClick())

    /** Lets the app's clock run (its count-down timers tick) while the sockets and HTTP threads work. */
    private fun runClock(seconds: Int, done: () -> Boolean): Boolean {
        // Four 250 ms steps per second of app time: runClock(30) runs up to 120 rounds, with 30 s
        // on the looper and about 12 s of real sleep.
        repeat(seconds * 4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (done()) return true
            // idleFor moves only the looper's clock, so this real sleep is what gives the network
            // threads time to work.
            Thread.sleep(100)
        }
        return done()
    }

    /**
     * Any failure of the lookup, such as an exception or an error reply, counts as not bound; the
     * result is true only when the server returns this exact id.
     */
    private fun boundAtServer(did: String) =
        runCatching { runBlocking { Repository.globalRepository.getDviceInfo(did).await().deviceId } }.getOrNull() == did

    private fun shownText(resId: Int): Boolean {
        val text = RuntimeEnvironment.getApplication().getString(resId)
        // A substring match on the visible texts of any window that is shown.
        return AppDriver.windows().any { w -> w.isShown && AppDriver.visibleTexts(w).any { it.contains(text) } }
    }

    private fun openAddDevice(main: MainActivity) {
        main.findViewById<View>(R.id.index_add_device).performClick()
    }

    /** From the "+" menu's Wi-Fi entry to the Wi-Fi password page. */
    private fun toWifiPassword(main: MainActivity): InputWifiPwdFragment {
        openAddDevice(main)
        val search = next<Fragment>()
        search.requireView().findViewById<View>(R.id.head_right_iv_two).performClick()
        // card_wifi is looked up across windows, not in the search page's view, because it belongs
        // to the menu the previous tap opened.
        click(R.id.card_wifi)
        val add = next<Fragment>()
        add.requireView().findViewById<View>(R.id.add_device_wifi_by).performClick()
        val guide = next<Fragment>()
        // the guide for a device with a switch is not the one for a device without buttons
        guide.requireView().findViewById<View>(R.id.add_device_guide_has_btn).performClick()
        // Confirms the guide switched to the text for a device with a button before the flow goes
        // on.
        assertEquals(guide.getString(R.string.add_device_guide_fragment_the_light_is_flashing), guide.requireView().findViewById<TextView>(R.id.tv_text).text)
        guide.requireView().findViewById<View>(R.id.add_device_guide_check).performClick()
        guide.requireView().findViewById<View>(R.id.add_device_guide_confirm).performClick()
        return next()
    }

    @Test
    fun aWifiDeviceIsAddedByApProvisioning() {
        val main = AppDriver.startLoggedIn()
        // The mask keeps the low 48 bits of nanoTime, which give 12 hex digits, so the id is 18
        // characters and new on each run; a low part of 0x1a2b gives "c0ffee000000001a2b".
        val did = "c0ffee%012x".format(System.nanoTime() and 0xffffffffffffL)
        // The device is started before the flow, so it is already listening when the app looks for
        // it.
        val device = WifiDeviceStandIn(did).apply { productId = "1001"; cloud = AppDriver.server }.start()
        stops.add { device.stop() }

        val input = toWifiPassword(main)
        input.requireView().findViewById<EditText>(R.id.input_wifi_pwd_wifi_name).setText("home")
        input.requireView().findViewById<EditText>(R.id.input_wifi_pwd_wifi_pwd).setText("pass1234")
        input.requireView().findViewById<View>(R.id.input_wifi_pwd_confirm).performClick()
        val help = next<Fragment>()
        help.requireView().findViewById<View>(R.id.wifi_help_confirm).performClick()
        // Consumes the screen the help page starts; the result page is the one after it.
        AppDriver.nextActivity()

        // the page finds the device at its config address, sends it the network, then sees it bound at the server
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Provisioning runs on sockets and timers, so the wait gives it up to 30 s of app time to
        // start the next screen.
        assertTrue(runClock(30) { app.peekNextStartedActivity() != null })
        val success = next<Fragment>()
        assertTrue(success is ConfigNetSuccessFragment)
        assertEquals("home", device.ssid)
        assertEquals("pass1234", device.passwd)
        assertTrue(boundAtServer(did))
        assertTrue(AppDriver.idleUntil { DeviceManage.findDeviceById(did) != null })
    }

    @Test
    fun anEmptyWifiNameStopsAtTheWarning() {
        val main = AppDriver.startLoggedIn()
        val input = toWifiPassword(main)
        input.requireView().findViewById<EditText>(R.id.input_wifi_pwd_wifi_name).setText("")
        input.requireView().findViewById<View>(R.id.input_wifi_pwd_confirm).performClick()
        // The condition is never true, so this only lets the app run for the timeout before the
        // checks.
        AppDriver.idleUntil(500) { false }
        assertTrue(shownText(R.string.app_text137))
        // No screen was started, so the flow stayed on the password page.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }

    /**
     * networks holds the Wi-Fi names and passwords the device takes; the device is started, and
     * its stop is registered, before it is returned.
     */
    private fun bleDevice(mac: String, networks: Map<String, String>) =
        BleDeviceStandIn(mac, productId = "TTP002", netType = 2, networks = networks)
            .apply { cloud = AppDriver.server }.start().also { d -> stops.add { d.stop() } }

    @Test
    fun twoWifiBleDevicesAreAddedInOneBatch() {
        // a device added earlier on the phone's network left its password saved
        val main = AppDriver.startLoggedIn { setWifiInfo(WifiUtils.getSsid(), WifiInfo(WifiUtils.getSsid(), "", "pass1234")) }
        val a = bleDevice("C8:47:8C:00:00:A1", mapOf("home" to "pass1234"))
        val b = bleDevice("C8:47:8C:00:00:B2", mapOf("home" to "pass1234"))
        openAddDevice(main)
        val search = next<Fragment>()
        val list = search.requireView().findViewById<android.view.ViewGroup>(R.id.discovery_device_list)
        // Both devices must show up in the discovery list within 20 s of app time.
        assertTrue(runClock(20) { list.childCount == 2 })
        search.requireView().findViewById<View>(R.id.discovery_device_confirm).performClick()
        // The Wi-Fi form comes up in a window of the search page, not as a new screen, so it is
        // found across windows.
        AppDriver.findInWindows<EditText>(R.id.input_wifi_pwd_wifi_name)!!.setText("home")
        assertEquals("pass1234", AppDriver.findInWindows<EditText>(R.id.input_wifi_pwd_wifi_pwd)!!.text.toString())
        click(R.id.temple_right_btn)
        val config = next<Fragment>()

        // Both devices are configured in one batch, so the wait allows 60 s for the server to
        // report both bound.
        assertTrue(runClock(60) { boundAtServer(a.deviceId) && boundAtServer(b.deviceId) })
        assertEquals("home", a.ssid)
        val done = config.requireView().findViewById<View>(R.id.head_right_text)
        // The finish button appears only once configuration has ended.
        assertTrue(runClock(30) { done.isShown })
        done.performClick()
        assertTrue(AppDriver.idleUntil { DeviceManage.findDeviceById(a.deviceId) != null && DeviceManage.findDeviceById(b.deviceId) != null })
    }

    @Test
    fun aDeviceThatRefusesTheNetworkEndsOnTheFailurePage() {
        val main = AppDriver.startLoggedIn()
        val did = "c0ffee%012x".format(System.nanoTime() and 0xffffffffffffL)
        val device = WifiDeviceStandIn(did).apply {
            productId = "1001"; cloud = AppDriver.server; networks = mapOf("home" to "pass1234")
        }.start()
        stops.add { device.stop() }

        val input = toWifiPassword(main)
        input.requireView().findViewById<EditText>(R.id.input_wifi_pwd_wifi_name).setText("home")
        input.requireView().findViewById<EditText>(R.id.input_wifi_pwd_wifi_pwd).setText("wrong-pwd")
        input.requireView().findViewById<View>(R.id.input_wifi_pwd_confirm).performClick()
        next<Fragment>().requireView().findViewById<View>(R.id.wifi_help_confirm).performClick()
        AppDriver.nextActivity()

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Allows up to 130 s of app time for the failure page to be started, more than the 30 s
        // the success case gets.
        assertTrue(runClock(130) { app.peekNextStartedActivity() != null })
        assertTrue(next<Fragment>() is WifiConfigNetFail2Fragment)
        // The device was contacted with a cmd 1 message, yet the server has no binding for it.
        assertTrue(device.received.any { it.getIntValue("cmd") == 1 })
        assertFalse(boundAtServer(did))
    }

    /**
     * Depth-first in child order, returning the first shown TextView whose whole text matches;
     * null when none does.
     */
    private fun viewWithText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun aModelFromTheCatalogueIsAdded() {
        val main = AppDriver.startLoggedIn()
        openAddDevice(main)
        val search = next<Fragment>()
        val root = search.requireView()
        assertTrue(AppDriver.idleUntil { viewWithText(root, "Sensor") != null })
        viewWithText(root, "Sensor")!!.performClick()
        assertTrue(AppDriver.idleUntil { viewWithText(root, "ZigBee Sensor") != null })
        (viewWithText(root, "ZigBee Sensor")!!.parent as View).performClick()

        // The catalogue path adds the device without a device being found, so the test reads the
        // new id from the local list.
        assertTrue(AppDriver.idleUntil { DeviceManage.allDevice.any { it.deviceProductId == "3001" } })
        val id = DeviceManage.allDevice.first { it.deviceProductId == "3001" }.deviceId!!
        assertTrue(boundAtServer(id))
    }

    @Test
    fun aSharedDeviceIsAddedFromAScannedQrText() {
        val owner = "owner${System.nanoTime()}@example.com"
        // An owner account is created at the server and logged in to get a token, so the device
        // can be joined under another user before the app logs in.
        AppDriver.pointAppAtServer().addAccount(owner, null, "86", "secret123")
        val ownerToken = runBlocking { Repository.globalRepository.toLoginByEmail(owner, "secret123", "1.0.0", "1.0.0", "86").await().token }
        val did = "d0%014x".format(System.nanoTime() and 0xffffffffffffL)
        assertTrue(AppDriver.server.deviceJoined(did, "key0000001", "1002", ownerToken))

        val main = AppDriver.startLoggedIn()
        openAddDevice(main)
        val search = next<Fragment>()
        search.requireView().findViewById<View>(R.id.head_right_iv).performClick()
        // a mini-program debug code starts no debug session outside a debug build
        (AppDriver.nextActivity() as MPScanActivity).submit("mpaas://debug?appId=2021")
        AppDriver.idleUntil(500) { false }
        assertFalse(MpaasApi.isTinyDebug)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        search.requireView().findViewById<View>(R.id.head_right_iv).performClick()
        val scan = AppDriver.nextActivity() as MPScanActivity
        // The shared text carries the same id, key and product id the device was joined with.
        scan.submit("https://example.com/share?param=0,$did,key0000001,0,1002")
        assertTrue(AppDriver.idleUntil(3_000) { AppDriver.findInWindows<View>(R.id.temple_right_btn) != null })
        click(R.id.temple_right_btn)

        assertTrue(AppDriver.idleUntil { boundAtServer(did) && DeviceManage.findDeviceById(did) != null })
    }

    @Test
    fun theDiscoveredDevicePopupAddsANearbyDevice() {
        val main = AppDriver.startLoggedIn()
        // The model list must hold TTP001 before the device is put in range.
        assertTrue(AppDriver.idleUntil { DeviceModelManage.getDeviceModelByPid("TTP001") != null })
        // the start's scan ends; the device comes into reach and the user pulls the home page to refresh
        assertTrue(runClock(30) { !BleHelper.ble.isScanning })
        val d = BleDeviceStandIn("C8:47:8C:00:00:C3").start()
        stops.add { d.stop() }
        val index = main.supportFragmentManager.fragments.first { it is IndexFragment }
        (index.requireView() as SmartRefreshLayout).autoRefresh()
        // The popup that offers the nearby device.
        assertTrue(runClock(20) { AppDriver.findInWindows<View>(R.id.tv_dialog_right) != null })
        click(R.id.tv_dialog_right)
        val config = next<Fragment>()

        assertTrue(runClock(60) { boundAtServer(d.deviceId) })
        // the device keeps the key it was given with no network (a BLE-only device)
        assertTrue(runClock(5) { d.isBound })
        val done = config.requireView().findViewById<View>(R.id.head_right_text)
        assertTrue(runClock(10) { done.isShown })
        done.performClick()
        assertTrue(AppDriver.idleUntil { DeviceManage.findDeviceById(d.deviceId) != null })
    }
}
