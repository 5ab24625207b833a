package com.sydanor.app.panel

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.ShortcutManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import android.graphics.Color
import android.widget.ImageView
import android.widget.SeekBar
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.sydanor.app.ui.page.homeDrawer.bleHeating.BleHomePageColorFragment
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.mpaas.nebula.container.H5ContainerActivity
import com.mpaas.nebula.container.H5ContainerPage
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.lib.repository.cache.BleThirdDeviceCache
import com.sydanor.app.lib.repository.getBleThirdDevice
import com.sydanor.app.lib.repository.setBleThirdDevice
import com.sydanor.app.ui.page.device.DeviceDetailsFragment
import com.sydanor.app.ui.page.device.ThirdBleDeviceDetailsFragment
import com.sydanor.app.ui.page.device.ble.BleUpdateFragment
import com.sydanor.app.ui.page.device.wifi.WifiUpdateFragment
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.udp.UdpConstant
import com.sydanor.standin.BleDeviceStandIn
import com.sydanor.standin.CloudTcpStandIn
import com.sydanor.standin.WifiDeviceStandIn
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A device's panel (its mini program in the container), its details and its firmware update, from the app's start.
 * The tests run in name order, the BLE ones first: the app initialises its modules once a process
 * (AppParams.isAlreadInit), so in one JVM the BLE library keeps the first test's application and Bluetooth adapter,
 * and only the BLE tests turn Bluetooth on.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PanelTest {

    /**
     * A getter rather than a stored value, so each access returns the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private var wifi: WifiDeviceStandIn? = null
    private var ble: BleDeviceStandIn? = null

    @After
    fun logOut() {
        AppDriver.closeAll()
        wifi?.stop()
        ble?.stop()
        BleHelper.ble.disconnectAll()
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    /** An account with [id] bound at the server, the app started to its main screen on the host's Wi-Fi. */
    private fun startWith(id: String?, productId: String?, kept: () -> Unit = {}) {
        // nanoTime makes the address new for each call, so every test registers its own account
        // and finds no devices bound by earlier tests.
        val mail = "panel${System.nanoTime()}@example.com"
        AppDriver.pointAppAtServer().addAccount(mail, null, "86", "secret123")
        val repository = Repository.globalRepository
        // Login comes first, and its token is stored in AppParams before any later repository call
        // or app start.
        AppParams.token = runBlocking { repository.toLoginByEmail(mail, "secret123", "1.0.0", "1.0.0", "86").await().token }
        // A null id binds nothing, which leaves only what kept stores, as in the third-party test.
        if (id != null) runBlocking { repository.toAddBindDevice(id, "key0000001", productId, "1.0.0", JSONObject()).await() }
        // Runs before the app starts, so whatever it binds or saves is already there when the main
        // screen first loads.
        kept()
        // StartUpActivity is set up, and nextActivity moves on to whatever it launches, the main
        // screen.
        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        AppDriver.nextActivity()
        // the host leaves the network it was on (an earlier test's Wi-Fi too, as the app's network state outlives
        // a test) and joins a Wi-Fi network: what it tells the network callback the app registered
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        NetStatusManager.callbackImpl.onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance())
        NetStatusManager.callbackImpl.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps)
    }

    private fun wifiDevice(): String {
        // Prefixing the hex nanoTime with 'w' gives each test a device id no earlier bind used.
        val id = "w${System.nanoTime().toString(16)}"
        UdpConstant.UDP_BOARDCAST_ADDRESS = "127.0.0.1"
        wifi = WifiDeviceStandIn(id).start()
        // The product id 1001 is what the first test later finds as pid=1001 in the panel's query.
        startWith(id, "1001")
        // the search the network change starts, or the daemon's next round (it starts 3 s after the terms)
        assertTrue("found on the LAN", idleUntil(25_000) { NetApi.lanCanFindDevice(id) })
        return id
    }

    private fun bleDevice(productId: String = "2002"): BleDeviceStandIn {
        // Permissions and an enabled adapter are set before the app starts, so the daemon's first
        // BLE scan is allowed to run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // nanoTime % 89 + 10 gives 10 to 98 for a non-negative clock, so this octet keeps two
        // digits like the others; for example 1234 % 89 = 77, plus 10 is 87. The deviceKey matches
        // the key that startWith binds with.
        val standIn = BleDeviceStandIn("C8:47:8C:${(System.nanoTime() % 89 + 10)}:20:30").apply { deviceKey = "key0000001" }
        ble = standIn.start()
        startWith(standIn.deviceId, productId)
        // the daemon's BLE scan finds the bound device and connects it
        assertTrue("connected", idleUntil(25_000) { BleHelper.isConnect(standIn.address) })
        return standIn
    }

    /** Waits as AppDriver.idleUntil does, with the main looper's clock running (the LAN search runs on delayed posts). */
    private fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // The deadline is measured in wall time, while each round advances the main looper's clock
        // by 100 ms. So a 300 ms wait, with at least 20 ms of sleep per round, runs at most about
        // 15 rounds, which is up to roughly 1.5 s of looper time.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        // A last check after the deadline, so a condition that came true during the final round
        // still counts.
        return done()
    }

    /** Taps the device's card on the main screen: its panel opens in the container. */
    /** The view [id] of the home row of the device [name]. */
    private fun rowPart(name: String, id: Int = R.id.card_con): View {
        // Walks each window's view tree depth first and returns the first match, a shown name
        // TextView whose text equals name. The match is the sibling with id under the same parent,
        // and only if that sibling is shown, so rows scrolled away or hidden are skipped.
        fun card(root: View): View? {
            // a row's name sits beside its card
            if (root.id == R.id.index_device_name && root.isShown && (root as android.widget.TextView).text == name)
                return (root.parent as View).findViewById<View>(id)?.takeIf { it.isShown }
            if (root is android.view.ViewGroup) for (i in 0 until root.childCount) card(root.getChildAt(i))?.let { return it }
            return null
        }
        var found: View? = null
        val ok = AppDriver.idleUntil { found = AppDriver.windows().firstNotNullOfOrNull(::card); found != null }
        // On failure the message lists every window's visible texts and every device the app
        // knows, including third-party ones, to show whether the row is missing or only renamed.
        assertTrue("card of $name in " + AppDriver.windows().map { AppDriver.visibleTexts(it) } + " " + DeviceManage.getAllDeviceContainThird().map { it.deviceName }, ok)
        // Non-null here, since the assertion above fails the test otherwise.
        return found!!
    }

    private fun openPanel(name: String): H5ContainerPage {
        rowPart(name).performClick()
        // The tap must open H5ContainerActivity. getTop is then the page that tap created.
        assertTrue(AppDriver.nextActivity() is H5ContainerActivity)
        return H5ContainerPage.getTop()
    }

    /**
     * Keeps only messages carrying a data object whose cmd equals cmd; answers carry their result
     * under msg.data.
     */
    private fun answers(page: H5ContainerPage, cmd: Int) =
        page.messagesToWeb.mapNotNull { it.getJSONObject("data") }.filter { it.getIntValue("cmd") == cmd }

    private inline fun <reified T : Fragment> pushed(): T {
        val jump = AppDriver.nextActivity() as JumpActivity
        // single() fails unless exactly one fragment of type T is in the JumpActivity, so a second
        // or a missing push shows up here.
        return jump.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun tap(id: Int) {
        var view: View? = null
        assertTrue("view $id shown", AppDriver.idleUntil { view = AppDriver.findInWindows(id); view != null })
        view!!.performClick()
        // A condition that is never true always waits out the full 300 ms, giving the click's
        // dialogs and posts time to settle.
        idleUntil(300) { false }
    }

    /**
     * Reads the device as the server holds it, so the rename and the firmware tests check what the
     * app reported, not its local copy.
     */
    private fun serverDevice(id: String) = runBlocking { Repository.globalRepository.getDviceInfo(id).await() }

    @Test
    fun openingAWifiDeviceStartsItsMiniProgramWithItsQuery() {
        val id = wifiDevice()
        val page = openPanel("Wi-Fi Bulb")
        val device = DeviceManage.findDeviceById(id)!!
        assertNotNull(device.mpassUrl)
        // The panel is opened with the device's mpassUrl as its app id.
        assertEquals(device.mpassUrl, page.appId)
        val query = page.params.getString("query")!!
        // The query must carry the device id, the product id bound in wifiDevice and the session
        // token from startWith.
        assertTrue(query, query.contains("device_id=$id") && query.contains("pid=1001") && query.contains("token=${AppParams.token}"))
    }

    @Test
    fun aWifiPanelsCommandSwitchesTheDeviceAndItsAnswerReturnsToThePanel() {
        wifiDevice()
        val page = openPanel("Wi-Fi Bulb")
        page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", 101).fluentPut("cmd", 3)
            .fluentPut("msg", JSONObject().fluentPut("attr", listOf(1)).fluentPut("data", JSONObject().fluentPut("1", 255))))
        assertTrue("switched", AppDriver.idleUntil { wifi!!.isOn })
        assertTrue("answered", AppDriver.idleUntil(20_000) { answers(page, 3).any { it.getJSONObject("msg").getJSONObject("data").getIntValue("1") == 255 } })
    }

    @Test
    fun renamingADeviceInItsDetailsUpdatesTheServer() {
        val id = wifiDevice()
        openPanel("Wi-Fi Bulb")
        // options1 on the panel pushes the device details in a JumpActivity.
        tap(R.id.options1)
        val details = pushed<DeviceDetailsFragment>()
        // The name row opens an input dialog. Its confirm button, temple_right_btn, sends the new
        // name.
        details.requireView().findViewById<View>(R.id.ll_device_name).performClick()
        idleUntil(300) { false }
        AppDriver.findInWindows<EditText>(R.id.edit_dialog_input)!!.setText("Desk lamp")
        tap(R.id.temple_right_btn)
        // The server is polled before the fragment is checked, so the shown name is known to
        // follow a rename the server already holds.
        assertTrue(AppDriver.idleUntil { serverDevice(id).deviceName == "Desk lamp" })
        assertEquals("Desk lamp", details.tvDeviceName.text.toString())
    }

    @Test
    fun detailsProduceTheShareQrAndTheShortcutRequest() {
        val id = wifiDevice()
        openPanel("Wi-Fi Bulb")
        tap(R.id.options1)
        val details = pushed<DeviceDetailsFragment>()
        details.requireView().findViewById<View>(R.id.rl_shared_it).performClick()
        // A drawable in iv_image is how this test tells that the share QR code was drawn.
        assertTrue("QR shown", AppDriver.idleUntil { AppDriver.findInWindows<ImageView>(R.id.iv_image)?.drawable != null })

        details.requireView().findViewById<View>(R.id.rl_shortcut).performClick()
        // The shortcut row asks for confirmation first, and only the confirm tap requests the pin.
        tap(R.id.temple_right_btn)
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        assertTrue("pinned", AppDriver.idleUntil { shortcuts.pinnedShortcuts.any { it.id == id } })
        // The pinned shortcut uses the device id both as its own id and as the deviceID extra of
        // its intent.
        assertEquals(id, shortcuts.pinnedShortcuts.first { it.id == id }.intent!!.getStringExtra("deviceID"))
    }

    @Test
    fun aBlePanelsCommandSwitchesTheDeviceAndItsAnswerReturnsToThePanel() {
        val standIn = bleDevice()
        val page = openPanel("BLE Bulb")
        // Unlike the Wi-Fi command, type is a string and there is no cmd or attr. An answer with
        // cmd 3 is still expected.
        page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", "2")
            .fluentPut("msg", JSONObject().fluentPut("data", JSONObject().fluentPut("1", 255))))
        assertTrue("switched", AppDriver.idleUntil { standIn.isOn })
        assertTrue("answered", AppDriver.idleUntil { answers(page, 3).isNotEmpty() })
    }

    @Test
    fun aBleLampsDrawerSendsTemperatureBrightnessAndColour() {
        val standIn = bleDevice("2003")
        // "5802" read little-endian is 0x0258, or 600. The drawer then opens with its slider at
        // 60, so each slider step is ten units.
        standIn.properties[3] = "5802"
        // The drawer button of the row, not its card, opens the sliders in place without a panel.
        rowPart("BLE Colour Bulb", R.id.index_device_drawer).performClick()
        // a tab per data point of the model: 3 temperature, 4 brightness, 5 colour
        assertTrue(idleUntil { AppDriver.findInWindows<TabLayout>(R.id.tabLayout) != null })
        val tabs = AppDriver.findInWindows<TabLayout>(R.id.tabLayout)!!
        // it opens at the lamp's own level
        assertTrue("opened at 60", idleUntil { AppDriver.findInWindows<SeekBar>(R.id.sb_ble_brightness_seebar)?.progress == 60 })
        fun drag(id: Int, to: Int) {
            assertTrue(idleUntil { AppDriver.findInWindows<SeekBar>(id) != null })
            val slider = AppDriver.findInWindows<SeekBar>(id)!!
            val listener = shadowOf(slider).onSeekBarChangeListener
            listener.onStartTrackingTouch(slider)
            slider.progress = to
            listener.onStopTrackingTouch(slider)
        }
        // the device keeps each value as sent, little-endian
        drag(R.id.sb_ble_brightness_seebar, 30)
        // By the same scale, a slider at 30 stores 300, which is "2c01" little-endian, in data
        // point 3.
        assertTrue("temperature", idleUntil { standIn.properties[3] == "2c01" })
        // Tab 1 holds data point 4, and 60 on its slider becomes 600, or "5802".
        tabs.getTabAt(1)!!.select()
        drag(R.id.sb_ble_seebar, 60)
        assertTrue("brightness", idleUntil { standIn.properties[4] == "5802" })
        tabs.getTabAt(2)!!.select()
        assertTrue(idleUntil { AppDriver.findInWindows<View>(R.id.ble_color_picker_panel) != null })
        // The colour fragment is found from the parent of its picker view, which is the view the
        // fragment owns.
        val colour = FragmentManager.findFragment<BleHomePageColorFragment>(AppDriver.findInWindows<View>(R.id.ble_color_picker_panel)!!.parent as View)
        // the wheel's callbacks as a finger moves it, once the page is loaded (its first one comes from setting the shown colour)
        assertTrue(idleUntil { colour.isResumed })
        // The wait lets the first callback, which comes from setting the shown colour, pass before
        // the moves the test makes.
        idleUntil(300) { false }
        colour.onColorChanged(Color.BLUE)
        idleUntil(300) { false }
        colour.onColorChanged(Color.RED)
        assertTrue("colour", idleUntil { standIn.properties[5] == "00" && standIn.properties[6] == "e803" })
    }

    @Test
    fun aBleFirmwareUpdateReaches100AndReportsTheNewVersion() {
        val standIn = bleDevice()
        val page = openPanel("BLE Bulb")
        // Type 99 makes the panel push the update fragment, BLE here and Wi-Fi in the next test.
        page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", 99))
        val update = pushed<BleUpdateFragment>()
        // The confirm button is tapped only once the firmware info has loaded.
        assertTrue(AppDriver.idleUntil { update.firmwareVersionInfoPo != null })
        tap(R.id.ble_update_confirm)
        tap(R.id.temple_right_btn)
        // Up to 60 s of wall time for the BLE transfer. Progress is read from the text, which must
        // start with "100%".
        assertTrue("100%", AppDriver.idleUntil(60_000) { update.uiProgressTv.text.startsWith("100%") })
        assertTrue("reported", AppDriver.idleUntil { serverDevice(standIn.deviceId).firmwareVersion == "1.1.0" })
        assertEquals(listOf(1, 1, 0), standIn.runningVersion.toList())
    }

    @Test
    fun aWifiFirmwareUpdateRunsThroughTheDeviceLinkAndReportsTheNewVersion() {
        val id = wifiDevice()
        val page = openPanel("Wi-Fi Bulb")
        page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", 99))
        val update = pushed<WifiUpdateFragment>()
        assertTrue(AppDriver.idleUntil { update.firmwareVersionInfoPo != null })
        tap(R.id.wifi_update_btn_binding_aute)
        tap(R.id.temple_right_btn)
        assertTrue("100%", AppDriver.idleUntil(30_000) { update.uiProgress.progress == 100 })
        // Advances the looper's clock by 200 ms per round for 2 s, so that a later progress update
        // would show up before progressLv is read.
        AppDriver.idleUntil(2_000, clockMs = 200) { false } // past the download stage's creep
        assertEquals(100, update.progressLv.value)
        assertTrue("reported", AppDriver.idleUntil { serverDevice(id).firmwareVersion == "1.0.3" })
        assertEquals("1.0.3", wifi!!.softwareVersion)
    }

    @Test
    fun aZigBeeSubDevicesCommandIsAnsweredToItsPanelThroughTheGateway() {
        val gateway = "w${System.nanoTime().toString(16)}"
        val sub = "${gateway}_1"
        wifi = WifiDeviceStandIn(gateway).start()
        val link = CloudTcpStandIn().attach(wifi!!).start()
        try {
            AppDriver.onLoopback(link.port)
            startWith(gateway, "1001") {
                // The sub-device, product 3002, is bound with its own key before the app starts,
                // as kept requires.
                runBlocking { Repository.globalRepository.toAddBindDevice(sub, "key0000002", "3002", "1.0.0", JSONObject()).await() }
            }
            // the command goes out once the app has subscribed at the cloud to the sub-device's answers
            assertTrue("subscribed", idleUntil(25_000) { (DeviceManage.findDeviceById(sub) as? TcpNetAction)?.checkSubscribeServer == true })
            val page = openPanel("ZigBee Bulb")
            page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", 101).fluentPut("cmd", 3)
                .fluentPut("msg", JSONObject().fluentPut("attr", listOf(1)).fluentPut("data", JSONObject().fluentPut("1", 255))))
            assertTrue("answered", idleUntil(20_000) { answers(page, 3).any { it.getJSONObject("msg").getJSONObject("data").getIntValue("1") == 255 } })
            // the sub-device took it, not the gateway
            assertEquals(255, wifi!!.propertiesOf(sub)["1"])
            assertEquals(0, wifi!!.properties["1"])
        } finally {
            link.stop()
        }
    }

    @Test
    fun deletingAThirdPartyBleDeviceInItsDetailsForgetsIt() {
        // The 't' prefix plus hex nanoTime keeps the id new for each test. It is never bound at
        // the server.
        val id = "t${System.nanoTime().toString(16)}"
        // a third-party device the user saved from its panel earlier, kept by the app across starts
        startWith(null, null) {
            Repository.globalRepository.setBleThirdDevice(BleThirdDeviceCache().apply {
                // userId is the one login set, so the cache entry belongs to the current account.
                deviceId = id; deviceName = "Third Lamp"; pid = "2002"; mpaasUrl = "2021121015310059"
                mac = "C8:47:8C:01:02:03"; userId = AppParams.userId
            })
        }
        val page = openPanel("Third Lamp")
        tap(R.id.options1)
        pushed<ThirdBleDeviceDetailsFragment>()
        tap(R.id.item_device_delete)
        // After the delete, the entry is gone from the repository and from the app's device list.
        assertNull(Repository.globalRepository.getBleThirdDevice(id))
        assertTrue(DeviceManage.getAllDeviceContainThird().none { it.deviceId == id })
        // The open panel is sent a message of type 2015.
        assertTrue(page.messagesToWeb.any { it.getJSONObject("data")?.getIntValue("type") == 2015 })
    }
}
