/*
 * Drives the app through Robolectric from a logged-in start to create, run, rename, delete and
 * switch scenes and automations, checking both the screens and what the server stores. Each test
 * builds a fresh instance, so the lamp, plug and cloud link are new each time. A per-instance hex
 * tag makes device ids and names unique, and the lookups mine() and myMission() use it to pick out
 * this test's records from the shared server. start() must come first in each test: it connects
 * the cloud link, binds both devices and waits until they show online. The screen helpers then
 * follow one activity after another through AppDriver.nextActivity(). logOut() clears the static
 * state the app keeps across tests in the same JVM.
 */
package com.sydanor.app.scene

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.nebula.appcenter.model.AppInfo
import com.mpaas.nebula.container.H5ContainerPage
import com.mpaas.nebula.container.NebulaAppCenter
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.net.device.DeviceManage
import com.sydanor.standin.CloudTcpStandIn
import com.sydanor.standin.WifiDeviceStandIn
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Scenes and automations, driven from the app's start against the stand-in server and two stand-in Wi-Fi devices. */
@RunWith(RobolectricTestRunner::class)
class SceneAutoTest {
    /**
     * Hex of System.nanoTime(), so each instance gets its own device ids and its own
     * four-character name suffix.
     */
    private val tag = System.nanoTime().toString(16)
    /**
     * The "1a" and "2b" prefixes keep the two device ids apart even though they share the tag.
     */
    private val lamp = WifiDeviceStandIn("1a$tag")
    private val plug = WifiDeviceStandIn("2b$tag")
    /**
     * The cloud link carries both devices. It is started in start(), not here, so a test that
     * never calls start() opens no port.
     */
    private val cloud = CloudTcpStandIn().attach(lamp).attach(plug)
    /**
     * The server is shared by every test through AppDriver, so records from earlier tests are
     * still on it; mine() and myMission() filter by name for that reason.
     */
    private val server = AppDriver.server
    /**
     * Only the last four characters of the tag go into the name; mine() matches on that same
     * suffix.
     */
    private val sceneName = "Evening ${tag.takeLast(4)}"

    @After
    fun logOut() {
        // The local store and the token are cleared first, so the next test's start() logs in from
        // nothing.
        Repository.clearAllMMKV()
        AppParams.token = ""
        cloud.stop()
        // Static state outlives a test in this JVM: what the create screens' onDestroy and a new login would drop.
        AutoUtils.clearData()
        // Both devices are removed from DeviceManage's static registry when present; a null lookup
        // is skipped.
        listOf(lamp, plug).forEach { d -> DeviceManage.findDeviceById(d.did)?.let { DeviceManage.rmDevice(it) } }
    }

    /** Logs in with the lamp (a bulb) and the plug bound and online on the cloud link; [setUp] seeds more. */
    private fun start(setUp: suspend (Repository) -> Unit = {}): MainActivity {
        // The phone is on the home Wi-Fi, as NetTestEnv has it, and the person has let the app know its location.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The network type is set before the cloud starts, so the app treats the phone as on Wi-Fi
        // from its first check.
        NetStatusManager.callbackImpl.setCurrentNetType(NetType.WIFI)
        cloud.start()
        // The server must hand out the cloud's actual port before login, since the app learns
        // where to connect from the server.
        server.tcpPort = cloud.port
        server.attachDevice(lamp)
        server.attachDevice(plug)
        // The block runs with the Repository as its receiver after login, and before the main
        // screen is returned.
        val main = AppDriver.startLoggedIn {
            val repo = this
            // Product 1001 is bound for the lamp and 1002 for the plug; the device list later
            // shows them as "Wi-Fi Bulb" and "Wi-Fi Plug".
            for ((d, product) in listOf(lamp to "1001", plug to "1002")) {
                repo.toAddBindDevice(d.did, "key1", product, "1.0.0", JSONObject()).await()
                // The server is told each device is online right after the bind, so the app's
                // device list does not wait for a report from the device.
                server.reportDeviceState(d.did, JSONObject().fluentPut("online", true))
            }
            // Extra seeding such as seedScene or seedMission runs last, once both devices are
            // bound.
            setUp(repo)
        }
        // Waits up to 25 000 ms until DeviceManage has both devices with checkOnline equal to 1;
        // if they never come online, the test stops here.
        assertTrue(AppDriver.idleUntil(25_000, clockMs = 100) { listOf(lamp, plug).all { DeviceManage.findDeviceById(it.did)?.checkOnline == 1 } })
        return main
    }

    private suspend fun seedScene(repo: Repository) {
        // Lamp payload sets property 1 to 255 and property 2 to 80; plug payload sets property 1
        // to 255. These are the same states the first test builds through the panels.
        val endpoints = listOf(lamp to "{\"1\":255,\"2\":80}", plug to "{\"1\":255}").map { (d, state) ->
            SceneNewPo.DeviceEndpointItem().apply { deviceId = d.did; payload = state }
        }
        // await() blocks the login block until the server has the scene, so the scene tab lists it
        // when it first loads.
        repo.toCreateScene(sceneName, "3", endpoints.toTypedArray(), null).await()
    }

    /**
     * Searches every window, dialogs included. The !! fails the test with a null pointer if no
     * view has the id.
     */
    private fun click(id: Int) = AppDriver.findInWindows<View>(id)!!.performClick()

    /**
     * Fills the shared input dialog, then confirms it with its right button.
     */
    private fun typeInDialog(text: String) {
        AppDriver.findInWindows<EditText>(R.id.edit_dialog_input)!!.setText(text)
        click(R.id.temple_right_btn)
    }

    /** The row of a list that shows [text] (in any of its text views). */
    private fun row(list: ViewGroup, text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { AppDriver.visibleTexts(it).contains(text) }

    /**
     * Keeps server scenes whose name ends in this test's suffix. A missing scene_name gives null,
     * which does not equal true, so that scene is dropped.
     */
    private fun mine() = server.sceneList().filter { it.getString("scene_name")?.endsWith(tag.takeLast(4)) == true }

    private fun openSceneTab(main: MainActivity): ViewGroup {
        // Tapping the tab is expected to show the list; the return value of idleUntil is not
        // checked, so a list that never appears fails later, at the first lookup of a row.
        main.findViewById<View>(R.id.scene_tab).performClick()
        val list = main.findViewById<ViewGroup>(R.id.screen_list)
        AppDriver.idleUntil { list.isShown }
        return list
    }

    /** In a device's scene panel: set [state] as the panel does, read it back, save. */
    private fun setInPanel(d: WifiDeviceStandIn, state: JSONObject) {
        // The panel activity is taken now so the method can later wait for it to finish.
        val panel = AppDriver.nextActivity()
        val page = H5ContainerPage.getTop()
        // The property keys as integers, e.g. {"1":255,"2":80} gives [1, 2]; both calls below send
        // this list.
        val attr = state.keys.map { it.toInt() }
        // The first call sends the state to the device with cmd 3, the same message the panel's
        // page sends.
        page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", Mpaas.RequestType_SEND_CMD).fluentPut("cmd", 3)
            .fluentPut("msg", JSONObject().fluentPut("data", state).fluentPut("attr", attr)))
        // the device has taken the state before the panel reads it back
        AppDriver.idleUntil { state.all { (k, v) -> d.properties[k]?.toString() == v.toString() } }
        // The second call asks the device for the same properties, and the app writes the answer
        // into the scene draft.
        page.callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", Mpaas.RequestType_DeviceState)
            .fluentPut("msg", JSONObject().fluentPut("attr", attr)))
        // the endpoint the device's row made takes the state the panel read back
        AppDriver.idleUntil {
            // The draft endpoint for this device counts only when its payload parses to a
            // JSONObject equal to state; a null payload never matches.
            SceneUtils.scenes_NewPo_linshi.deviceEndpoint.any { it.deviceId == d.did && it.payload?.let(JSONObject::parseObject) == state }
        }
        // Saving closes the panel. The wait of at most 2 000 ms keeps the next row tap from
        // landing while the panel is still open.
        click(R.id.save_tv)
        AppDriver.idleUntil(2_000) { panel.isFinishing }
    }

    @Test
    fun aSceneWithTwoDevicesAndABackgroundIsCreatedAndListed() {
        // The device list keeps the first state each device reports once it is open (the panel's own query or the
        // answer to its set, whichever comes first): the devices are in the scene's states already, so both agree.
        lamp.properties.putAll(mapOf("1" to 255, "2" to 80))
        plug.properties["1"] = 255
        val main = start()
        // Each product's panel package is registered with the container from the server's URL, so
        // tapping a device row can open its panel.
        for (product in listOf("1001", "1002")) {
            val url = "${server.url}/static/mpaas/scene/$product"
            NebulaAppCenter.get().addPackage(AppInfo(url, "1.0.0", "scene panel", "$product.amr"))
        }
        val scenes = openSceneTab(main)
        // On the scene tab, the add button opens scene creation.
        main.findViewById<View>(R.id.index_add_device).performClick()
        val create = AppDriver.nextActivity()

        create.findViewById<View>(R.id.scene_add).performClick()
        val add = AppDriver.nextActivity()
        val devices = add.findViewById<RecyclerView>(R.id.device_list_self)
        // Both bound devices must have a row before either is tapped.
        assertTrue(AppDriver.idleUntil { devices.childCount >= 2 })
        row(devices, "Wi-Fi Bulb")!!.findViewById<View>(R.id.card_con).performClick()
        setInPanel(lamp, JSONObject().fluentPut("1", 255).fluentPut("2", 80))
        row(devices, "Wi-Fi Plug")!!.findViewById<View>(R.id.card_con).performClick()
        setInPanel(plug, JSONObject().fluentPut("1", 255))
        // Finishing the device picker returns to the create screen, which keeps the two endpoints
        // in its draft.
        add.finish()

        create.findViewById<View>(R.id.scene_name_con).performClick()
        typeInDialog(sceneName)
        create.findViewById<View>(R.id.scene_bg).performClick()
        // The background chooser is found through the windows, since it does not sit in the create
        // activity's own view tree.
        val backgrounds = AppDriver.findInWindows<RecyclerView>(R.id.scene_list)!!
        AppDriver.idleUntil { backgrounds.childCount > 4 }
        // The fifth background is picked (index 4), and the save is expected to store icon_code
        // "5".
        backgrounds.getChildAt(4).performClick()
        create.findViewById<View>(R.id.scene_save).performClick()

        assertTrue(AppDriver.idleUntil { create.isFinishing })
        // single() fails if the save produced no scene with this suffix, or more than one.
        val saved = mine().single()
        assertEquals("5", saved.getString("icon_code"))
        // Maps device_id to the parsed payload, so the order of endpoints does not matter in the
        // comparison below.
        val states = saved.getJSONArray("device_endpoint").associate {
            (it as JSONObject).getString("device_id") to JSONObject.parseObject(it.getString("payload"))
        }
        assertEquals(mapOf(lamp.did to JSONObject().fluentPut("1", 255).fluentPut("2", 80), plug.did to JSONObject().fluentPut("1", 255)), states)
        // The scene tab must also list the new scene, not only the server.
        assertTrue(AppDriver.idleUntil { row(scenes, sceneName) != null })
    }

    @Test
    fun runningASceneGivesBothDevicesItsStatesAndShowsEachDevice() {
        val main = start { seedScene(it) }
        val scenes = openSceneTab(main)
        assertTrue(AppDriver.idleUntil { row(scenes, sceneName) != null })
        // Tapping a scene's row runs it.
        row(scenes, sceneName)!!.performClick()

        // Only property 1 is waited for on both devices. Property 2 of the lamp is then checked
        // once, directly.
        assertTrue(AppDriver.idleUntil { lamp.properties["1"] == 255 && plug.properties["1"] == 255 })
        assertEquals(80, lamp.properties["2"])
        assertTrue(AppDriver.idleUntil { AppDriver.findInWindows<ViewGroup>(R.id.scene_execute_list) != null })
        val results = AppDriver.findInWindows<ViewGroup>(R.id.scene_execute_list)!!
        // The result list has one row per endpoint: exactly two for the seeded scene.
        assertEquals(2, results.childCount)
        assertTrue(AppDriver.visibleTexts(results).containsAll(listOf("Wi-Fi Bulb", "Wi-Fi Plug")))
    }

    @Test
    fun aSceneIsRenamedThenDeleted() {
        val main = start { seedScene(it) }
        val scenes = openSceneTab(main)
        assertTrue(AppDriver.idleUntil { row(scenes, sceneName) != null })
        // The row's "more" button opens the edit screen for the scene.
        row(scenes, sceneName)!!.findViewById<View>(R.id.scene_more).performClick()
        val edit = AppDriver.nextActivity()
        edit.findViewById<View>(R.id.scene_name_con).performClick()
        // The new name keeps the tag suffix, so mine() still finds the scene after the rename.
        typeInDialog("Night ${tag.takeLast(4)}")
        edit.findViewById<View>(R.id.scene_save).performClick()
        assertTrue(AppDriver.idleUntil { edit.isFinishing })
        val renamed = mine().single()
        assertEquals("Night ${tag.takeLast(4)}", renamed.getString("scene_name"))
        // The rename must keep both device endpoints of the seeded scene.
        assertEquals(2, renamed.getJSONArray("device_endpoint").size)

        assertTrue(AppDriver.idleUntil { row(scenes, "Night ${tag.takeLast(4)}") != null })
        // A long press asks for confirmation, and the dialog's right button confirms the delete.
        row(scenes, "Night ${tag.takeLast(4)}")!!.performLongClick()
        click(R.id.temple_right_btn)
        assertTrue(AppDriver.idleUntil { mine().isEmpty() })
        // The row has to leave the list as well as the server.
        assertTrue(AppDriver.idleUntil { row(scenes, "Night ${tag.takeLast(4)}") == null })
    }

    // ---- automations ----

    private val autoName = "Lamp on ${tag.takeLast(4)}"

    /**
     * Returns null both when no mission has the name and when more than one has it.
     */
    private fun myMission() = server.missionList().singleOrNull { it.getString("name") == autoName }

    /**
     * A device condition (cnd_type 0) on the lamp with the condition string "_001_on", plus a
     * device action (target 1) that sets property 1 of the plug to 255; the first test expects
     * this same record from the UI.
     */
    private suspend fun seedMission(repo: Repository) {
        val condition = JSONObject().fluentPut("cnd_type", 0).fluentPut("device_id", lamp.did).fluentPut("condition", "_001_on")
        val direction = JSONObject().fluentPut("target", 1).fluentPut("target_id", plug.did).fluentPut("payload", "{\"1\":255}")
        repo.toCreateAuto(JSONObject().fluentPut("name", autoName).fluentPut("switch", 1).fluentPut("fullfill", "0")
            .fluentPut("conditions", listOf(condition)).fluentPut("directions", listOf(direction)).fluentPut("timezone", "UTC")).await()
    }

    /**
     * Mirrors openSceneTab on the automation tab; as there, the wait's result is not checked.
     */
    private fun openAutoTab(main: MainActivity): ViewGroup {
        main.findViewById<View>(R.id.auto_tab).performClick()
        val list = main.findViewById<ViewGroup>(R.id.auto_list)
        AppDriver.idleUntil { list.isShown }
        return list
    }

    /**
     * The same add button used on the scene tab opens automation creation once the automation tab
     * is shown.
     */
    private fun newAutomation(main: MainActivity): Activity {
        openAutoTab(main)
        main.findViewById<View>(R.id.index_add_device).performClick()
        return AppDriver.nextActivity()
    }

    private fun nameAutomation(create: Activity) {
        create.findViewById<View>(R.id.auto_con_edit).performClick()
        // autoName also carries the tag suffix, and myMission() matches on the whole name.
        typeInDialog(autoName)
    }

    /** Condition: the lamp is switched on. */
    private fun addLampCondition(create: Activity) {
        create.findViewById<View>(R.id.btn_condition_add).performClick()
        // A choice in the add-condition popup, which is why the generic click() searches all
        // windows.
        click(R.id.auto_condition_device)
        val devices = AppDriver.nextActivity()
        // Three screens open in turn: device, then the "switch" property, then the "On" value.
        row(devices.findViewById(R.id.device_con), "Wi-Fi Bulb")!!.performClick()
        val points = AppDriver.nextActivity()
        row(points.findViewById(R.id.device_con), "switch")!!.performClick()
        val choices = AppDriver.nextActivity()
        row(choices.findViewById(R.id.conditon_con), "On")!!.performClick()
        choices.findViewById<View>(R.id.lay_next).performClick()
        // lay_next finishes all three screens together; all three are checked, so a screen left
        // open fails the test.
        assertTrue(AppDriver.idleUntil { choices.isFinishing && points.isFinishing && devices.isFinishing })
    }

    /** The open plug panel sets the plug's switch (property 1) to [value], as its page does. */
    private fun switchPlugInPanel(value: Int) {
        // It sends only property 1, in the same cmd 3 message that setInPanel sends.
        H5ContainerPage.getTop().callNative(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", Mpaas.RequestType_SEND_CMD)
            .fluentPut("cmd", 3).fluentPut("msg", JSONObject().fluentPut("data", JSONObject().fluentPut("1", value)).fluentPut("attr", listOf(1))))
    }

    /** Action: the plug, switched on in its panel. */
    private fun addPlugAction(create: Activity) {
        // The plug's panel package is registered here too, because this helper is also used
        // without the first scene test.
        NebulaAppCenter.get().addPackage(AppInfo("${server.url}/static/mpaas/scene/1002", "1.0.0", "scene panel", "1002.amr"))
        create.findViewById<View>(R.id.btn_action_add).performClick()
        // ui_con_1 is the device-action choice in the add-action popup.
        click(R.id.ui_con_1)
        val actions = AppDriver.nextActivity()
        row(actions.findViewById(R.id.device_con), "Wi-Fi Plug")!!.performClick()
        // The panel opens as the next activity; its handle is not kept, because the actions
        // screen's finishing shows the save went through.
        AppDriver.nextActivity()
        switchPlugInPanel(255)
        // Saving only after the plug reports on means the panel's state is the one the action
        // takes.
        assertTrue(AppDriver.idleUntil { plug.isOn })
        click(R.id.save_tv)
        assertTrue(AppDriver.idleUntil { actions.isFinishing })
    }

    /**
     * Resource id the switch's drawable was made from, compared with R.mipmap.app_select or
     * app_unselect.
     */
    private fun switchIcon(row: View) = shadowOf((row.findViewById<ImageView>(R.id.auto_switch)).drawable).createdFromResId

    /** Back on [screen] once the pages it opened close: Robolectric never paused it, so its page pauses and resumes as on a phone. */
    private fun backTo(screen: Activity) {
        // The create screen's page is the fragment tagged "jump_fragment_tag"; the !! fails if it
        // is not there.
        val fm = (screen as FragmentActivity).supportFragmentManager
        val page = fm.findFragmentByTag("jump_fragment_tag")!!
        // Capping at STARTED first pauses the resumed fragment, and the second cap resumes it. A
        // single RESUMED cap would change nothing, and commitNow runs each step before the next
        // line.
        fm.beginTransaction().setMaxLifecycle(page, Lifecycle.State.STARTED).commitNow()
        fm.beginTransaction().setMaxLifecycle(page, Lifecycle.State.RESUMED).commitNow()
    }

    @Test
    fun anAutomationWithADeviceConditionAndADeviceActionIsSavedAndListedSwitchedOn() {
        val main = start()
        val create = newAutomation(main)
        addLampCondition(create)
        addPlugAction(create)
        nameAutomation(create)
        create.findViewById<View>(R.id.btn_auto_save).performClick()
        assertTrue(AppDriver.idleUntil { create.isFinishing })

        // The !! fails if the save made no mission with this name, or more than one.
        val saved = myMission()!!
        assertEquals(1, saved.getIntValue("switch"))
        val condition = saved.getJSONArray("conditions").getJSONObject(0)
        // The values are read straight from the stored JSON, so cnd_type is expected as the
        // integer 0, not "0".
        assertEquals(listOf(0, lamp.did, "_001_on"), listOf(condition["cnd_type"], condition["device_id"], condition["condition"]))
        val action = saved.getJSONArray("directions").getJSONObject(0)
        assertEquals(listOf(1, plug.did), listOf(action["target"], action["target_id"]))
        // The whole mission is the failure message, so a wrong payload shows what was stored.
        assertEquals(saved.toString(), 255, JSONObject.parseObject(action.getString("payload"))["1"])
        val autos = main.findViewById<RecyclerView>(R.id.auto_list)
        assertTrue(AppDriver.idleUntil { row(autos, autoName) != null })
        // A new automation is expected to be listed switched on.
        assertEquals(R.mipmap.app_select, switchIcon(row(autos, autoName)!!))
    }

    /** A device action reopened from the new automation's list and set again is saved with the state set last. */
    @Test
    fun aDeviceActionReopenedAndChangedBeforeSavingIsSavedWithItsNewState() {
        val main = start()
        val create = newAutomation(main)
        addLampCondition(create)
        addPlugAction(create)
        // The create page gets the pause and resume it would get on a phone before its action list
        // is used again.
        backTo(create)
        // the plug's action is opened again from the list and switched off in its panel
        row(create.findViewById(R.id.action_list_con), "Wi-Fi Plug")!!.performClick()
        AppDriver.nextActivity()
        switchPlugInPanel(0)
        assertTrue(AppDriver.idleUntil { !plug.isOn })
        click(R.id.save_tv)
        // The wait holds only when one action model remains and its property 1 is 0. The reopened
        // action must replace its old state, not add a second model.
        assertTrue(AppDriver.idleUntil { AutoUtils.autoDirectionModels.single().payload["1"] == 0 })
        nameAutomation(create)
        create.findViewById<View>(R.id.btn_auto_save).performClick()
        assertTrue(AppDriver.idleUntil { create.isFinishing })

        val actions = myMission()!!.getJSONArray("directions")
        // One action on the server shows that reopening it did not duplicate it.
        assertEquals(1, actions.size)
        assertEquals(actions.toString(), 0, JSONObject.parseObject(actions.getJSONObject(0).getString("payload"))["1"])
    }

    @Test
    fun anAutomationWithADeviceConditionOpensForEditingAndIsSaved() {
        val main = start { seedMission(it) }
        val autos = openAutoTab(main)
        assertTrue(AppDriver.idleUntil { row(autos, autoName) != null })
        row(autos, autoName)!!.performClick()
        val edit = AppDriver.nextActivity()
        // the condition reads as its record names it; a tap loads its model's choices, the next opens them
        val conditions = edit.findViewById<ViewGroup>(R.id.condition_list_con)
        assertTrue(AppDriver.idleUntil { AppDriver.visibleTexts(conditions).any { it.endsWith("switch:On") } })
        // and the action names its device
        assertTrue(AppDriver.visibleTexts(edit.findViewById(R.id.action_list_con)).contains("Wi-Fi Plug"))
        conditions.getChildAt(0).performClick()
        // A predicate that is never true just lets 700 ms of app time pass between the two taps.
        AppDriver.idleUntil(700) { false }
        conditions.getChildAt(0).performClick()
        val choices = AppDriver.nextActivity()
        assertTrue(AppDriver.idleUntil { row(choices.findViewById(R.id.conditon_con), "On") != null })
        // The choices are only checked, so the screen is closed without picking one.
        choices.finish()

        edit.findViewById<View>(R.id.auto_condition_name).performClick()
        typeInDialog("$autoName 2")
        edit.findViewById<View>(R.id.btn_auto_save).performClick()
        assertTrue(AppDriver.idleUntil { edit.isFinishing })
        // Looked up by the new name: the edit updated the seeded record, which myMission() would
        // no longer find.
        val saved = server.missionList().single { it.getString("name") == "$autoName 2" }
        assertEquals("_001_on", saved.getJSONArray("conditions").getJSONObject(0)["condition"])
    }

    @Test
    fun anAutomationIsSwitchedOff() {
        val main = start { seedMission(it) }
        val autos = openAutoTab(main)
        assertTrue(AppDriver.idleUntil { row(autos, autoName) != null })
        // Tapping the switch icon alone turns the automation off, with no other screen.
        row(autos, autoName)!!.findViewById<View>(R.id.auto_switch).performClick()
        assertTrue(AppDriver.idleUntil { myMission()!!.getIntValue("switch") == 0 })
        // The icon must follow the server's switch value, changing to app_unselect.
        assertTrue(AppDriver.idleUntil { switchIcon(row(autos, autoName)!!) == R.mipmap.app_unselect })
    }

    @Test
    fun aTimeConditionOnWeekdaysAndASunriseConditionInACityAreSavedAsTheServerTakesThem() {
        val main = start()
        val create = newAutomation(main)
        create.findViewById<View>(R.id.btn_condition_add).performClick()
        click(R.id.auto_condition_time)
        val time = AppDriver.nextActivity()
        // select_mode opens the weekday popup, which has one child per day.
        time.findViewById<View>(R.id.select_mode).performClick()
        val days = AppDriver.findInWindows<ViewGroup>(R.id.select_time_con)!!
        AppDriver.idleUntil { days.childCount == 7 }
        // Three days are picked (indices 0, 2 and 4), matching the three weekdays checked on the
        // saved record.
        listOf(0, 2, 4).forEach { days.getChildAt(it).performClick() }
        click(R.id.bottom_confirm)
        // The pickers are left at their defaults and read back here to work out the expected time.
        val hour = time.findViewById<NumberPicker>(R.id.select_hour).value
        val min = time.findViewById<NumberPicker>(R.id.select_min).value
        // The header's right text saves the time condition and closes the screen.
        time.findViewById<View>(R.id.head_right_text).performClick()
        assertTrue(AppDriver.idleUntil { time.isFinishing })

        create.findViewById<View>(R.id.btn_condition_add).performClick()
        click(R.id.auto_condition_weather)
        val weather = AppDriver.nextActivity()
        row(weather.findViewById(R.id.weather_condition), "Sunrise and sunset")!!.performClick()
        val choices = AppDriver.nextActivity()
        row(choices.findViewById(R.id.conditon_con), "Sunrise")!!.performClick()
        // rel_pos opens the city popup.
        choices.findViewById<View>(R.id.rel_pos).performClick()
        // the popup's window is not laid out in Robolectric: its list is given a phone's size
        fun beijing() = AppDriver.findInWindows<RecyclerView>(R.id.country_list)?.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1080, 1920)
            row(it, "Beijing")
        }
        assertTrue(AppDriver.idleUntil { beijing() != null })
        // The city is picked by tapping its row's country_con view.
        beijing()!!.findViewById<View>(R.id.country_con).performClick()
        choices.findViewById<View>(R.id.lay_next).performClick()
        assertTrue(AppDriver.idleUntil { choices.isFinishing })

        addPlugAction(create)
        nameAutomation(create)
        create.findViewById<View>(R.id.btn_auto_save).performClick()
        assertTrue(AppDriver.idleUntil { create.isFinishing })
        val saved = myMission()!!
        val loop = saved.getJSONArray("loop_timer_conditions").getJSONObject(0)
        // Seconds since midnight: at 7:30 the pickers give (7*60+30)*60 = 27000.
        assertEquals((hour * 60 + min) * 60, loop.getIntValue("day_second"))
        assertEquals(3, loop.getJSONArray("weekday").size)
        val sunrise = saved.getJSONArray("conditions").getJSONObject(0)
        // Only the sun condition goes into conditions, with cnd_type 1 and the location id the
        // chosen city is expected to save; the time condition goes into loop_timer_conditions.
        assertEquals(listOf(1, "101010100", "sunrise"), listOf(sunrise["cnd_type"], sunrise["location_id"], sunrise["condition"]))
    }

    @Test
    fun anAutomationIsDeleted() {
        val main = start { seedMission(it) }
        val autos = openAutoTab(main)
        assertTrue(AppDriver.idleUntil { row(autos, autoName) != null })
        row(autos, autoName)!!.performLongClick()
        click(R.id.temple_right_btn)
        // Both the server record and the list row must be gone within one wait.
        assertTrue(AppDriver.idleUntil { myMission() == null && row(autos, autoName) == null })
    }

    @Test
    fun savingAnAutomationWithoutAnActionIsRefused() {
        val main = start()
        val create = newAutomation(main)
        addLampCondition(create)
        nameAutomation(create)
        create.findViewById<View>(R.id.btn_auto_save).performClick()
        // One second passes so the refusal toast is shown before its text is read.
        AppDriver.idleUntil(1_000) { false }
        assertEquals(create.getString(R.string.app_text2124), ShadowToast.getTextOfLatestToast())
        // The refused create screen stays open and nothing is stored.
        assertFalse(create.isFinishing)
        assertNull(myMission())
    }
}
