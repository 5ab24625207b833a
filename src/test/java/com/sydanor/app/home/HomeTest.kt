/*
 * Drives the home screen end to end under Robolectric. Each test seeds the account through
 * Repository (it binds the two lamps and may add rooms), starts MainActivity logged in through
 * AppDriver, works the screen by clicks, and then checks the views, the server's lists or the lamp
 * objects' own state. The server, DeviceManage, the app-wide view-model store and the MMKV storage
 * outlive a test, so the @Before/@After pair brings the cloud link and lamp up before the app
 * starts and clears all of that afterwards. The main looper's clock only moves when stepped by
 * hand, so any check that depends on network answers or posted work polls through waitFor rather
 * than asserting at once.
 */
package com.sydanor.app.home

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.google.android.material.tabs.TabLayout
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.app.ui.page.main.index.DeviceListFragment
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.net.device.DeviceManage
import com.sydanor.standin.CloudTcpStandIn
import com.sydanor.standin.WifiDeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The home screen's device jobs from the app's start: the stand-in server holds the account's devices, rooms and
 * groups; the stand-in lamps answer on the LAN (UDP discovery, TCP) and through the stand-in cloud link.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    // new ids each test: the server is one per JVM
    private val lampId = "a1%014x".format(System.nanoTime())
    /**
     * Each id is 16 characters: a two-character prefix, then nanoTime in hex padded to 14 digits.
     * For example, 255 gives "b2000000000000ff". The different prefixes keep the two ids apart
     * even if both nanoTime reads were equal.
     */
    private val lamp2Id = "b2%014x".format(System.nanoTime())
    private val lamp = WifiDeviceStandIn(lampId)
    private val lamp2 = WifiDeviceStandIn(lamp2Id)
    /**
     * Both lamps hang off the one CloudTcpStandIn, so a command sent over the cloud link can reach
     * either of them.
     */
    private val cloud = CloudTcpStandIn().attach(lamp).attach(lamp2)

    /**
     * The order matters: the app is pointed at cloud.port only after cloud.start(). Only lamp is
     * started here, so lamp2 is never started in this class.
     */
    @Before
    fun devicesOnLoopback() {
        cloud.start()
        AppDriver.onLoopback(cloud.port)
        lamp.start()
        // the phone is on Wi-Fi
        NetStatusManager.callbackImpl.setCurrentNetType(NetType.WIFI)
    }

    /**
     * Runs after every test, whether it passed or failed. It clears the app-side state first and
     * then stops both lamps and the cloud link.
     */
    @After
    fun logOut() {
        Repository.clearAllMMKV()
        AppParams.token = ""
        // as MainActivity's end does: its view-model store is the app-wide one
        MainViewModelStoreOwner.viewModelStore.clear()
        // DeviceManage is process-wide, so without this call the devices from this test's ids
        // would still be registered in the next test.
        DeviceManage.clear()
        lamp.stop()
        lamp2.stop()
        cloud.stop()
    }

    /** Both lamps bound as the config-net flow binds them (Wi-Fi bulb model 1003: dp 1 switch, 4 brightness). */
    private suspend fun Repository.bindLamps() {
        // Each bind is awaited before the next one is sent, so both lamps are at the server before
        // the app's first device-list load.
        toAddBindDevice(lampId, "key0711", "1003", "1.0.0", JSONObject()).await()
        toAddBindDevice(lamp2Id, "key0712", "1003", "1.0.0", JSONObject()).await()
    }

    /** Waits as AppDriver.idleUntil does, with the main looper's clock running meanwhile (animations, delayed posts). */
    private fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, but each round also moves the main looper's clock by 20
        // ms. So waitFor(200) { false } is a pause of about ten looper steps. The final done()
        // call means a condition met during the last sleep still counts.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /**
     * The RecyclerView inside this DeviceListFragment that holds the device rows.
     */
    private fun DeviceListFragment.rows(): RecyclerView = requireView().findViewById(R.id.device_list_self)

    /**
     * Returns the row whose tag equals deviceId, or null when there is no such row. The first 200
     * ms pause lets pending adapter updates land. Each position then costs about 50 ms more, and
     * every waitFor poll that calls this pays that cost again.
     */
    private fun DeviceListFragment.row(deviceId: String): View? {
        waitFor(200) { false }
        val list = rows()
        fun shown() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.tag == deviceId }
        // rows below the list's end are laid out once it is scrolled to them
        for (p in 0 until (list.adapter?.itemCount ?: 0)) {
            shown()?.let { return it }
            list.scrollToPosition(p)
            waitFor(50) { false }
        }
        return shown()
    }

    /**
     * Walks each fragment's child manager recursively, because the room lists sit inside the
     * pager's pages rather than directly in the activity.
     */
    private fun MainActivity.deviceLists(): List<DeviceListFragment> {
        fun walk(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
            fm.fragments.flatMap { listOf(it) + walk(it.childFragmentManager) }
        // Only lists that are added and have a view are kept, since row() and roomPo reads need a
        // live view.
        return walk(supportFragmentManager).filterIsInstance<DeviceListFragment>().filter { it.isAdded && it.view != null }
    }

    /**
     * The whole-house list is the one whose roomPo has roomId -1.
     */
    private fun MainActivity.wholeHouse(): DeviceListFragment {
        fun tree(fm: androidx.fragment.app.FragmentManager, pad: String): String = fm.fragments.joinToString("") {
            "$pad${it.javaClass.simpleName} added=${it.isAdded} view=${it.view != null} state=${it.lifecycle.currentState}\n" + tree(it.childFragmentManager, "$pad  ")
        }
        // The fragment tree is built before waitFor runs, so the failure message shows the tree as
        // it was when the wait started.
        assertTrue(tree(supportFragmentManager, ""), waitFor { deviceLists().any { it.roomPo?.roomId == -1 } })
        return deviceLists().first { it.roomPo?.roomId == -1 }
    }

    /**
     * Waits for an activity start to be recorded, then steps the main looper one second so the
     * work posted around that start is done. Only then does it hand the start to
     * AppDriver.nextActivity.
     */
    private fun next(): android.app.Activity {
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return AppDriver.nextActivity()
    }

    /**
     * JumpActivity hosts its page under the tag "jump_fragment_tag". The !! makes a missing page
     * fail right here.
     */
    private fun jumpFragment(): androidx.fragment.app.Fragment =
        (next() as JumpActivity).supportFragmentManager.findFragmentByTag("jump_fragment_tag")!!

    /**
     * Reads the rooms from the server itself, not from the app's copy.
     */
    private fun rooms() = runBlocking { Repository.globalRepository.getRoomList().await() }

    /**
     * Moves the system clock two seconds forward first, so a time-based repeat-click check counts
     * this click as a new one.
     */
    private fun clickAfterGuard(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        view.performClick()
    }

    private fun typeInDialog(text: String) {
        // The dialog appears in a separate window, so its field is looked up across all windows
        // for up to 3 seconds. The right button then confirms the text.
        assertTrue(waitFor(3_000) { AppDriver.findInWindows<EditText>(R.id.edit_dialog_input) != null })
        AppDriver.findInWindows<EditText>(R.id.edit_dialog_input)!!.setText(text)
        AppDriver.findInWindows<View>(R.id.temple_right_btn)!!.performClick()
    }

    @Test
    fun theListShowsTheAccountsDevicesByRoom() {
        // Lamp2 is put into a new Kitchen room. The room's id comes from the "room_id" field of
        // toAddRoom's reply.
        val main = AppDriver.startLoggedIn(seed = {
            bindLamps()
            val kitchen = toAddRoom("Kitchen").await().getIntValue("room_id")
            toFixRoomDevice(kitchen.toString(), "Kitchen", arrayOf(lamp2Id), arrayOf(), arrayOf(), arrayOf()).await()
        })
        val house = main.wholeHouse()
        assertTrue(waitFor { house.row(lampId) != null && house.row(lamp2Id) != null })

        val tabs = main.findViewById<TabLayout>(R.id.index_tab)
        // Two tabs: the whole house and Kitchen.
        assertTrue(waitFor { tabs.tabCount == 2 })
        assertEquals("Kitchen", tabs.getTabAt(1)!!.customView!!.findViewById<TextView>(R.id.tab_tv).text)
        tabs.getTabAt(1)!!.select()
        assertTrue(waitFor { main.deviceLists().any { it.roomPo?.name == "Kitchen" } })
        val kitchen = main.deviceLists().first { it.roomPo?.name == "Kitchen" }
        assertTrue(waitFor { kitchen.row(lamp2Id) != null })
        // Kitchen holds only lamp2. row() has already scrolled through the whole list before it
        // returns null.
        assertNull(kitchen.row(lampId))

        // the lamp on the LAN is found by UDP discovery and shows online
        assertTrue(waitFor(15_000) { house.row(lampId)?.findViewById<View>(R.id.index_device_list_mask)?.visibility == View.GONE })
    }

    @Test
    fun switchingAWifiDeviceOnChangesTheDeviceAndTheRow() {
        val main = AppDriver.startLoggedIn(seed = { bindLamps() })
        val house = main.wholeHouse()
        // Up to 15 seconds, because the switch is only enabled once the lamp has been found
        // online.
        assertTrue(waitFor(15_000) { house.row(lampId)?.findViewById<ImageView>(R.id.index_device_switch)?.isEnabled == true })
        assertFalse(lamp.isOn)

        house.row(lampId)!!.findViewById<View>(R.id.index_device_switch).performClick()
        assertTrue(waitFor { lamp.isOn })
        // Reads which resource the switch drawable was made from, so the icon can be compared by
        // resource id.
        fun switchIcon() = shadowOf(house.row(lampId)!!.findViewById<ImageView>(R.id.index_device_switch).drawable).createdFromResId
        assertTrue(waitFor { switchIcon() == R.mipmap.app_index_power_on })

        // the device turned off by its own button reports it, and the row follows
        lamp.properties["1"] = 0
        lamp.report()
        // After the lamp reports switch dp 1 as 0, the row shows app_index_power_offline.
        assertTrue(waitFor { switchIcon() == R.mipmap.app_index_power_offline })
    }

    @Test
    fun aRoomIsAddedRenamedGivenADeviceAndDeleted() {
        // The path is the index_change_list menu, then card_room, which opens the room list page
        // in a JumpActivity.
        val main = AppDriver.startLoggedIn(seed = { bindLamps() })
        main.wholeHouse()
        main.findViewById<View>(R.id.index_change_list).performClick()
        AppDriver.findInWindows<View>(R.id.card_room)!!.performClick()
        val list = jumpFragment()

        list.requireView().findViewById<View>(R.id.room_list_add_room).performClick()
        // The add page is a second JumpActivity. The room list fragment held in list stays alive
        // underneath it.
        val add = jumpFragment()
        add.requireView().findViewById<EditText>(R.id.room_setting_name).setText("Study")
        add.requireView().findViewById<View>(R.id.nav_btn_add).performClick()
        assertTrue(waitFor { rooms().any { it.name == "Study" } })
        // Read from the first page's view, so the checks below show that the room list refreshes
        // after the pages opened above it close.
        val names = list.requireView().findViewById<android.view.ViewGroup>(R.id.room_list_room_con)
        assertTrue(waitFor { AppDriver.visibleTexts(names).contains("Study") })

        // rename it and move the lamp into it
        names.getChildAt(0).performClick()
        val setting = jumpFragment()
        // Tapping the name opens the rename dialog that typeInDialog fills.
        clickAfterGuard(setting.requireView().findViewById(R.id.room_setting_name))
        typeInDialog("Library")
        // The area listing devices not yet in this room. The lamp's row is found by matching the
        // device name that DeviceManage holds for lampId.
        val outside = setting.requireView().findViewById<android.view.ViewGroup>(R.id.room_setting_list_noexsit)
        val lampRow = (0 until outside.childCount).map { outside.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.item_room_setting__device_name).text == DeviceManage.findDeviceById(lampId)!!.deviceName }
        lampRow.findViewById<View>(R.id.item_room_setting_device_left).performClick()
        // Saves both the rename and the moved device.
        setting.requireView().findViewById<View>(R.id.head_right_text).performClick()
        // The room's device list must be exactly [lampId], so lamp2 must not have been moved as
        // well.
        assertTrue(waitFor { rooms().any { it.name == "Library" && it.deviceIds == listOf(lampId) } })
        val tabs = main.findViewById<TabLayout>(R.id.index_tab)
        assertTrue(waitFor { tabs.tabCount == 2 && tabs.getTabAt(1)!!.customView!!.findViewById<TextView>(R.id.tab_tv).text == "Library" })

        // delete it
        assertTrue(waitFor { AppDriver.visibleTexts(names).contains("Library") })
        // A long press on the room asks for deletion, and temple_right_btn confirms it.
        names.getChildAt(0).performLongClick()
        AppDriver.findInWindows<View>(R.id.temple_right_btn)!!.performClick()
        // Empty only because each test's account starts with no rooms and this test added just
        // one.
        assertTrue(waitFor { rooms().isEmpty() })
        assertTrue(waitFor { names.childCount == 0 })
    }

    @Test
    fun afterARoomIsDeletedEachTabShowsItsOwnRoom() {
        // Each room gets one lamp. Its id is looked up by name in getRoomList, because toAddRoom's
        // reply is not read here.
        val main = AppDriver.startLoggedIn(seed = {
            bindLamps()
            for ((name, device) in listOf("Study" to lampId, "Hall" to lamp2Id)) {
                toAddRoom(name).await()
                toAddRoomDevice(getRoomList().await().first { it.name == name }.roomId.toString(), arrayOf(device)).await()
            }
        })
        main.wholeHouse()
        val tabs = main.findViewById<TabLayout>(R.id.index_tab)
        // ViewPager2's first child is the RecyclerView that holds its pages.
        val pages = main.findViewById<ViewPager2>(R.id.index_vp2).getChildAt(0) as RecyclerView
        // Maps a pager position to the name of the room its DeviceListFragment shows. It gives
        // null while that page is not bound.
        fun page(position: Int) = (pages.findViewHolderForAdapterPosition(position)?.itemView as? android.view.ViewGroup)
            ?.getChildAt(0)?.let { FragmentManager.findFragment<DeviceListFragment>(it).roomPo?.name }
        // Three tabs: the whole house at 0, then Study and Hall.
        assertTrue(waitFor { tabs.tabCount == 3 && page(1) == "Study" && page(2) == "Hall" })

        main.findViewById<View>(R.id.index_change_list).performClick()
        AppDriver.findInWindows<View>(R.id.card_room)!!.performClick()
        val names = jumpFragment().requireView().findViewById<android.view.ViewGroup>(R.id.room_list_room_con)
        assertTrue(waitFor { AppDriver.visibleTexts(names).containsAll(listOf("Study", "Hall")) })
        (0 until names.childCount).map { names.getChildAt(it) }.first { "Study" in AppDriver.visibleTexts(it) }.performLongClick()
        AppDriver.findInWindows<View>(R.id.temple_right_btn)!!.performClick()
        assertTrue(waitFor { tabs.tabCount == 2 })
        // After the deletion, the page at position 1 must be rebuilt for Hall and not keep Study's
        // fragment.
        assertTrue(waitFor { page(1) == "Hall" })
    }

    /** The list mode picked in the home screen's menu is the one the list shows when the app is started again. */
    @Test
    fun theListModePickedIsKeptWhenTheAppIsStartedAgain() {
        val main = AppDriver.startLoggedIn(seed = { bindLamps() })
        val house = main.wholeHouse()
        assertTrue(waitFor { house.row(lampId) != null })
        // Grid is the mode before anything is picked.
        assertTrue(house.rows().layoutManager is GridLayoutManager)
        // one device a row
        main.findViewById<View>(R.id.index_change_list).performClick()
        AppDriver.findInWindows<View>(R.id.card_list)!!.performClick()
        assertTrue(waitFor { house.rows().layoutManager !is GridLayoutManager })

        // the app is closed and started again
        AppDriver.closeAll()
        // Storage was not cleared in between, so the stored login and the list mode carry over.
        // The start screen goes on to MainActivity, as the cast below requires.
        Robolectric.buildActivity(StartUpActivity::class.java).setup()
        val again = (AppDriver.nextActivity() as MainActivity).wholeHouse()
        assertTrue(waitFor { again.row(lampId) != null })
        assertFalse(again.rows().layoutManager is GridLayoutManager)
    }

    /**
     * The account's bound devices and groups as the server lists them.
     */
    private fun serverDevices() = runBlocking { Repository.globalRepository.getUserGroupDeviceList().await() }

    @Test
    fun aGroupOfTwoLampsIsCreatedRenamedAndSwitched() {
        // Lamp2 starts off, so the group switch later has two lamps that are both off.
        lamp2.properties["1"] = 0
        val main = AppDriver.startLoggedIn(seed = { bindLamps() })
        val house = main.wholeHouse()
        assertTrue(waitFor { house.row(lampId) != null && house.row(lamp2Id) != null })
        main.findViewById<View>(R.id.index_change_list).performClick()
        AppDriver.findInWindows<View>(R.id.card_group)!!.performClick()
        val add = jumpFragment()
        val product = add.requireView().findViewById<android.view.ViewGroup>(R.id.item_group_con)
        // Exactly two entries, one for each bound lamp. Clicking both picks both lamps as members,
        // as the member check below confirms.
        assertEquals(2, product.childCount)
        product.getChildAt(0).performClick()
        product.getChildAt(1).performClick()
        add.requireView().findViewById<View>(R.id.head_right_text).performClick()
        typeInDialog("Pair")
        assertTrue(waitFor { serverDevices().groupDevices.any { it.deviceName == "Pair" } })
        val group = serverDevices().groupDevices.first { it.deviceName == "Pair" }
        assertEquals(setOf(lampId, lamp2Id), group.devices.map { it.deviceId }.toSet())
        // The group gets its own row, tagged with the group's deviceId.
        assertTrue(waitFor { house.row(group.deviceId) != null })

        // rename it from its panel's title bar: settings, edit, name (the panel binds the microphone service)
        val microphone = com.sydanor.app.av.PhoneHost.ServiceHost(MicrophoneService::class.java)
        house.row(group.deviceId)!!.findViewById<View>(R.id.card_con).performClick()
        // The group's control panel. Its options1 button opens the settings page.
        val panel = next()
        panel.findViewById<View>(R.id.options1).performClick()
        val settings = jumpFragment()
        clickAfterGuard(settings.requireView().findViewById(R.id.group_edit_))
        val edit = jumpFragment()
        edit.requireView().findViewById<View>(R.id.group_name_con).performClick()
        typeInDialog("Desk pair")
        assertTrue(waitFor { serverDevices().groupDevices.any { it.deviceId == group.deviceId && it.deviceName == "Desk pair" } })
        assertTrue(waitFor { edit.requireView().findViewById<TextView>(R.id.group_name).text == "Desk pair" })
        // the edit page recreated (a rotation) finds its group again; the restore also starts the start screen
        val again = AppDriver.recreate(edit.requireActivity()) as JumpActivity
        // Takes the start screen's launch off the queue, so that a later next() does not return
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("Desk pair", again.supportFragmentManager.findFragmentByTag("jump_fragment_tag")!!.requireView().findViewById<TextView>(R.id.group_name).text)

        // a member taken out of the phone's copy and put back, as the member page's save does, stays after a later change
        val pair = DeviceManage.findDeviceById(group.deviceId) as GroupDevice
        pair.removeDevices(listOf(lamp2Id))
        pair.addDevices(listOf(lamp2Id))
        // The empty removal plays the part of a later change. It must not drop the member added
        // back just before it.
        pair.removeDevices(emptyList())
        assertEquals(setOf(lampId, lamp2Id), pair.groupDevices.map { it.deviceId }.toSet())

        // switching the group switches both lamps
        assertFalse(lamp.isOn || lamp2.isOn)
        // The panel, settings and edit pages are still open above the main screen, but the row
        // kept in house still takes the click.
        house.row(group.deviceId)!!.findViewById<View>(R.id.index_device_switch).performClick()
        assertTrue(waitFor { lamp.isOn && lamp2.isOn })

        // deleted in its settings: gone at the server and from the list
        clickAfterGuard(settings.requireView().findViewById(R.id.group_delete))
        clickAfterGuard(AppDriver.findInWindows<View>(R.id.temple_right_btn)!!)
        assertTrue(waitFor { serverDevices().groupDevices.none { it.deviceId == group.deviceId } })
        assertTrue(waitFor { house.row(group.deviceId) == null })
        // Destroys the service before the test ends. runCatching in stop() means an
        // already-finished service does not fail the test here.
        microphone.stop()
    }

    @Test
    fun theDrawersBrightnessSliderSendsTheBrightnessToTheLamp() {
        val main = AppDriver.startLoggedIn(seed = { bindLamps() })
        val house = main.wholeHouse()
        assertTrue(waitFor(15_000) { house.row(lampId)?.findViewById<ImageView>(R.id.index_device_switch)?.isEnabled == true })
        // The drawer button must be visible on an online bulb's row.
        val drawer = house.row(lampId)!!.findViewById<View>(R.id.index_device_drawer)
        assertEquals(View.VISIBLE, drawer.visibility)
        drawer.performClick()

        // The drawer opens in its own window, so its views are looked up across all windows.
        assertTrue(waitFor(3_000) { AppDriver.findInWindows<TabLayout>(R.id.tabLayout) != null })
        AppDriver.findInWindows<TabLayout>(R.id.tabLayout)!!.getTabAt(1)!!.select()
        assertTrue(waitFor(3_000) { AppDriver.findInWindows<SeekBar>(R.id.sb_seebar) != null })
        val slider = AppDriver.findInWindows<SeekBar>(R.id.sb_seebar)!!
        // a drag: touch, move to 60, release
        val drag = shadowOf(slider).onSeekBarChangeListener
        drag.onStartTrackingTouch(slider)
        slider.progress = 60
        drag.onStopTrackingTouch(slider)
        // A slider value of 60 reaches dp 4 as 600, ten times the progress.
        assertTrue(waitFor { lamp.properties["4"] == 600 })
        // Changing the brightness also switched the lamp on.
        assertTrue(lamp.isOn)
    }

    @Test
    fun deletingADeviceUnbindsItAtTheServerAndRemovesTheRow() {
        val main = AppDriver.startLoggedIn(seed = { bindLamps() })
        val house = main.wholeHouse()
        assertTrue(waitFor { house.row(lampId) != null })

        // A long press on the card asks for removal, and temple_right_btn confirms it.
        house.row(lampId)!!.findViewById<View>(R.id.card_con).performLongClick()
        AppDriver.findInWindows<View>(R.id.temple_right_btn)!!.performClick()
        assertTrue(waitFor { serverDevices().bindDevices.none { it.deviceId == lampId } })
        assertTrue(waitFor { house.row(lampId) == null })
        // The other lamp's row must remain.
        assertNotNull(house.row(lamp2Id))
    }
}
