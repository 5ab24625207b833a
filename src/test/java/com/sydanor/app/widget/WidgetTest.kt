package com.sydanor.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.android.internal.widget.IRemoteViewsFactory
import com.sydanor.app.AppDriver
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.appWidget.device.QuickControlAppWidget
import com.sydanor.app.ui.appWidget.device.QuickControlServer
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.loginInfo
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.sydanor.app.ui.appWidget.group.GroupQuickControlServer
import com.sydanor.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.sydanor.app.ui.appWidget.scene.SceneQuickControlServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import java.time.Duration

/**
 * The home-screen widgets as a launcher runs them: Android places the widget (APPWIDGET_UPDATE to its provider),
 * binds its RemoteViewsService and shows the factory's rows in the widget's list; a tap sends the list's click
 * template filled with the row's fill-in intent. The rows come from the stand-in server, for the account the app
 * is logged in with; no screen of the app is started.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetTest.LauncherWidgetManager::class])
class WidgetTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(context)
    private val server get() = AppDriver.server
    private val repository get() = Repository.globalRepository

    private var placed: Placed? = null

    @After
    fun logOut() {
        // the launcher removes the widget: Android tells the list's factory
        placed?.let { it.factory.onDestroy(it.intent) }
        Repository.clearAllMMKV()
        AppParams.token = ""
    }

    private class Placed(val widgetId: Int, val intent: Intent, val factory: IRemoteViewsFactory)

    /**
     * The launcher places a widget of [provider]; Android binds [service] with the list's intent (as the provider
     * builds it) and reaches the factory through the service's binder, which creates it.
     */
    private fun place(provider: Class<out AppWidgetProvider>, service: Class<out RemoteViewsService>): Placed {
        val id = shadowOf(manager).createWidget(provider, R.layout.quick_control_widget)
        val intent = Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        val binder = Robolectric.buildService(service, intent).create().get().onBind(intent)
        // the factory loads one second after it is created
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return Placed(id, intent, IRemoteViewsFactory.Stub.asInterface(binder)).also { placed = it }
    }

    /** The rows as the launcher's list draws them now: the host asks the factory's count and views. */
    private fun rows(placed: Placed): List<View> {
        val list = shadowOf(manager).getViewFor(placed.widgetId).findViewById<ListView>(R.id.widget_list)
        placed.factory.onDataSetChanged()
        // the rows as counted now: the factory's list is replaced on its HTTP thread
        val count = placed.factory.count
        list.adapter = object : BaseAdapter() {
            override fun getCount() = count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = placed.factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                // the factory's list is replaced on its HTTP thread: a row gone meanwhile draws empty
                placed.factory.getViewAt(position)?.apply(context, parent) ?: View(context)
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun row(placed: Placed, name: String): View? =
        rows(placed).firstOrNull { it.findViewById<TextView>(R.id.item_text)?.text == name }

    private fun shown(row: View?, id: Int) = row!!.findViewById<View>(id).visibility == View.VISIBLE

    /** A tap on the row: the list's click template is sent with the row's fill-in intent. */
    private fun tap(row: View) {
        val sent = shadowOf(context).broadcastIntents.size
        row.findViewById<View>(R.id.item).performClick()
        // Android hands the explicit broadcast to the provider it names (Robolectric only matches intent filters)
        shadowOf(context).broadcastIntents.drop(sent).forEach { intent ->
            (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun bind(productId: String): String = runBlocking {
        val id = "%016x".format(System.nanoTime())
        repository.toAddBindDevice(id, "key-$id", productId, "1.0.0", JSONObject()).await()
        id
    }

    @Test
    fun theDeviceWidgetListsTheDevicesWithTheirStatesAndATapSwitchesOne() {
        AppDriver.logIn()
        val plug = bind("1002")
        val bulb = bind("1001")
        server.reportDeviceState(plug, JSONObject().fluentPut("online", true).fluentPut("1", 0))
        server.reportDeviceState(bulb, JSONObject().fluentPut("online", false))

        val placed = place(QuickControlAppWidget::class.java, QuickControlServer::class.java)
        // a row per device; the plug online and off (iv_switch marks "off"), the bulb offline
        assertTrue(AppDriver.idleUntil(30_000) { row(placed, "Wi-Fi Plug")?.let { shown(it, R.id.iv_switch) } == true })
        assertEquals(2, rows(placed).size)
        assertTrue(!shown(row(placed, "Wi-Fi Plug"), R.id.iv_online) && shown(row(placed, "Wi-Fi Bulb"), R.id.iv_online))

        tap(row(placed, "Wi-Fi Plug")!!)
        assertTrue(AppDriver.idleUntil { server.deviceState(plug)?.getIntValue("1") == 255 })
        // the states are read again and the row shows the plug on
        assertTrue(AppDriver.idleUntil { row(placed, "Wi-Fi Plug")?.let { !shown(it, R.id.iv_switch) } == true })
    }

    /** Two bulbs grouped as "Hall", switched off in the app (the state a group panel keeps), and the group widget placed. */
    private fun placeHallGroupSwitchedOff(): Triple<Array<String>, String, Placed> {
        AppDriver.logIn()
        val members = arrayOf(bind("1001"), bind("1001"))
        val group = runBlocking { repository.toCreateGroup(members, "Hall").await().getString("device_group_id") }
        repository.setGroupDeviceProperty(group, JSONObject().fluentPut("1", 0))

        val placed = place(GroupQuickControlAppWidget::class.java, GroupQuickControlServer::class.java)
        assertTrue(AppDriver.idleUntil(30_000) { row(placed, "Hall")?.let { shown(it, R.id.iv_switch) } == true })
        return Triple(members, group, placed)
    }

    @Test
    fun theGroupWidgetSwitchesAGroup() {
        val (members, _, placed) = placeHallGroupSwitchedOff()

        tap(row(placed, "Hall")!!)
        assertTrue(AppDriver.idleUntil { members.all { server.deviceState(it)?.getIntValue("1") == 255 } })
        assertTrue(AppDriver.idleUntil { row(placed, "Hall")?.let { !shown(it, R.id.iv_switch) } == true })
    }

    /** The row and the kept group state change only when the cloud carries the switch out, not when it answers an error. */
    @Test
    fun aGroupSwitchTheCloudRefusesLeavesTheRowAndTheKeptStateAsTheyWere() {
        val (members, group, placed) = placeHallGroupSwitchedOff()

        // the login expires while the widget stays placed: the cloud answers the switch with ret 9 (HTTP 200)
        repository.loginInfo = repository.loginInfo!!.apply { token = "expired" }
        tap(row(placed, "Hall")!!)
        assertFalse(AppDriver.idleUntil(3_000) { repository.getGroupDeviceProperty(group).getIntValue("1") == 255 })
        assertTrue(shown(row(placed, "Hall"), R.id.iv_switch))
        assertTrue(members.none { server.deviceState(it)?.getIntValue("1") == 255 })
    }

    /**
     * Android's widget service skips an update for INVALID_APPWIDGET_ID, 0 (the group widget sends one to refresh
     * the device widget, from its HTTP thread); Robolectric's manager would draw it there.
     */
    @Implements(AppWidgetManager::class)
    class LauncherWidgetManager : ShadowAppWidgetManager() {
        @Implementation
        override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) super.updateAppWidget(appWidgetId, views)
        }
    }

    @Test
    fun theSceneWidgetRunsAScene() {
        AppDriver.logIn()
        val scene = runBlocking { repository.toCreateScene("Movie night", "1", null, null).await().getString("scene_id") }

        val placed = place(SceneQuickControlAppWidget::class.java, SceneQuickControlServer::class.java)
        assertTrue(AppDriver.idleUntil(30_000) { row(placed, "Movie night") != null })

        tap(row(placed, "Movie night")!!)
        assertTrue(AppDriver.idleUntil { server.executions().any { it["type"] == "scene" && it.getString("target_id") == scene } })
    }
}
