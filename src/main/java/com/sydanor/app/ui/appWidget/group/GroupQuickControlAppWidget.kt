/*
 * A home-screen widget that lists device groups and switches a tapped group on or off through a
 * cloud API. updateAppWidget binds the widget's list to the GroupQuickControlServer adapter
 * service and installs a broadcast template, so row taps come back to onReceive as "clickAction"
 * with the row's extras merged in. getdata fetches the user's own and shared groups, rebuilds
 * GroupQuickControlFactory.mList and asks the list to re-read it. A tap posts a control command,
 * and only a confirmed response updates that group's list entry and its cached property before the
 * widgets are refreshed. Every write to mList in this file holds
 * GroupQuickControlFactory.listLock, because OkHttp callbacks run off the main thread.
 */
package com.sydanor.app.ui.appWidget.group

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import app.sydanor.app.R

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.check.SyncLocalDeviceChecker
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.ui.appWidget.device.QuickControl
import com.sydanor.app.ui.appWidget.device.QuickControlAppWidget
import com.tencent.mmkv.MMKV

import java.io.IOException
import java.util.Locale

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rxhttp.RxHttpPlugins

/**
 * Implementation of App Widget functionality.
 */
class GroupQuickControlAppWidget : AppWidgetProvider() {
    /**
     * Passes isLoad=false for each id, so a system update clears the shared list instead of
     * fetching it; rows come back only after a later getdata call.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, false)
        }
    }
    /**
     * Initializes MMKV in this process, skipping the call when getRootDir shows it has already
     * been initialized.
     */
    override fun onEnabled(context: Context?) {
        // Enter relevant functionality for when the first widget is created
        if(MMKV.getRootDir()==null) {
            MMKV.initialize(context)
        }

    }
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
    }
    /**
     * Id of the last widget drawn by this provider instance; onReceive puts it into the click
     * template it builds.
     */
    var appWidgetId=0;
    /**
     * Builds the views for one widget, fills or clears the shared list depending on the login
     * token and isLoad, and then pushes the views.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int,isLoad:Boolean=false
    ) {
        this.appWidgetId=appWidgetId
        val widgetProvider = ComponentName(context, GroupQuickControlAppWidget::class.java)

        val views = RemoteViews(context.packageName, R.layout.quick_contro_groupl_widget)

        val startIntent = Intent(context, GroupQuickControlServer::class.java)
        startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Putting the whole intent, extras included, into its data URI makes intents for different
        // widget ids compare as different, because Intent equality ignores extras.
        startIntent.data = Uri.parse(startIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.widget_list, startIntent)


        val intent = Intent(context, GroupQuickControlAppWidget::class.java)
        intent.setAction("clickAction")
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        val pendingIntentTemplate :PendingIntent
        // From Android 12 a PendingIntent must state its mutability; a list template has to be
        // mutable so that each row's fill-in extras (deviceID, switch) can be merged into it.
        pendingIntentTemplate = if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.S){
            PendingIntent.getBroadcast(context,
                0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        }else{
            PendingIntent.getBroadcast(context,
                0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }


        views.setPendingIntentTemplate(R.id.widget_list, pendingIntentTemplate)
        // With no token the list is emptied and every instance of this widget is told to reload
        // it, so a logged-out widget shows no rows.
        if(getToken(SyncLocalDeviceChecker.repository).isNullOrBlank()){
            synchronized(GroupQuickControlFactory.listLock) { GroupQuickControlFactory.mList?.clear() }
            val manager = AppWidgetManager.getInstance(context)
            val appIds =
                manager.getAppWidgetIds(ComponentName(context, GroupQuickControlAppWidget::class.java))
            manager.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)
        }else{
            // getdata only enqueues a request, so the notify below runs before the data arrives;
            // getdata sends its own notify when the response is handled.
            if(isLoad){
                getdata(context)
            }else{
                synchronized(GroupQuickControlFactory.listLock) { GroupQuickControlFactory.mList?.clear() }
            }
            val manager = AppWidgetManager.getInstance(context)
            val appIds =
                manager.getAppWidgetIds(ComponentName(context, GroupQuickControlAppWidget::class.java))
            manager.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)

        }
        // The remote adapter and the click template take effect only once these views are pushed.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context?, intent: Intent) {

        super.onReceive(context, intent)
        // A null list compares as not equal to 0, so a fetch happens only when the list exists and
        // is empty.
        if(GroupQuickControlFactory.mList?.size==0){
            getdata(context!!)
            // Give the asynchronous list request a moment to fill the list
            Thread.sleep(500)
        }
        val views = RemoteViews(
            context!!.packageName, R.layout.quick_control_widget
        )
        val intent1 = Intent(context, GroupQuickControlAppWidget::class.java)
        intent1.setAction("clickAction")
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent1.data = Uri.parse(intent1.toUri(Intent.URI_INTENT_SCHEME))
        views.setPendingIntentTemplate(R.id.widget_list, if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.S){
            PendingIntent.getBroadcast(context,
                0,
                intent1, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        }else{
            PendingIntent.getBroadcast(context,
                0,
                intent1, PendingIntent.FLAG_UPDATE_CURRENT)
        })
        // super.onReceive has already routed the standard widget broadcasts such as update to
        // onUpdate; "refresh" and any other action do nothing more here.
        when (intent.action){
            "refresh"->{

            }
            "clickAction"->{
                val devid = intent.getStringExtra("deviceID")
                val sw  = intent.getStringExtra("switch")
                // Every branch below replaces these starting values.
                var json = JSONObject()
                json.put("1",255)
                // The new switch value as a string, captured by the response callback to update
                // the list row and the cache.
                val sw1 = Ref.ObjectRef<String>()
                sw1.element="255"
                // The "switch" extra carries the row's current state and the command inverts it:
                // "0" sends {"1":255} and stores "255", while any other value or a missing extra
                // sends {"1":0} and stores "0"; for example, a row showing "255" sends 0.
                when(sw){
                    null->{
                        json = JSONObject()
                        json.put("1",0)
                        sw1.element="0"
                    }
                    "0"->{
                        json = JSONObject()
                        json.put("1",255)
                        sw1.element="255"
                    }
                    else->{
                        json = JSONObject()
                        json.put("1",0)
                        sw1.element="0"
                    }
                }
                val mediaType: MediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!
                val data = JSONObject()
                // The command targets a device group by its id, with the token in the JSON body
                // rather than in a header.
                data.put("token", getToken(SyncLocalDeviceChecker.repository))
                data.put("type", "device_group")
                data.put("target_id", devid)
                data.put("payload", json)
                val body = RequestBody.create(mediaType, data.toJSONString())
                // The API host depends on the device language: Chinese selects one regional host
                // and every other language selects the other.
                val url = if(Locale.getDefault().language=="zh"){
                    "https://api-cn.vendor.example"
                }else{
                    "https://api-us.vendor.example"
                }
                val client1 = RxHttpPlugins.okHttpClient
                val request = Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url("$url/api/app/control/execution")
                    .post(body)
                    .build()
                client1.newCall(request).enqueue(object : Callback {
                    // A network failure changes nothing, so the widget keeps showing the previous
                    // state.
                    override fun onFailure(call: Call, e: IOException) {
                    }
                    override fun onResponse(call: Call, response: Response) {
                        // The cloud reports errors such as an expired token in "ret" (HTTP 200), not only in the status.
                        val ok = response.use { runCatching { it.isSuccessful && JSONObject.parseObject(it.body?.string()).getString("ret") == "1" }.getOrDefault(false) }
                        // An empty or unparsable body, or a missing "ret", also ends here through
                        // getOrDefault(false), leaving the list and cache untouched.
                        if (!ok) return
                        // Every entry whose deviceID matches is replaced by a copy carrying the
                        // new switch value with the same name and icon, so the row updates without
                        // a refetch.
                        synchronized(GroupQuickControlFactory.listLock) { for (i in 0 until GroupQuickControlFactory.mList!!.size) {
                            if(GroupQuickControlFactory.mList!![i]?.deviceID.equals(devid)){
                                GroupQuickControlFactory.mList!![i] =
                                    QuickControl(
                                        true,
                                        sw1.element,
                                        devid,
                                        GroupQuickControlFactory.mList!![i].name,
                                        GroupQuickControlFactory.mList!![i].ioca
                                    )
                            }

                        }}
                        // Cached key "1" is set to 0 or 255 (an empty object if nothing was cached).
                        devid?.let { Repository.globalRepository.setGroupDeviceProperty(it,
                            Repository.globalRepository.getGroupDeviceProperty(it).also {
                                it["1"]=sw1.element.toInt()
                            }) }

                        // Also reloads the single-device quick-control widget with isLoad=true,
                        // passing widget id 0.
                        val manager = AppWidgetManager.getInstance(context)
                        val widget = QuickControlAppWidget()
                        widget.updateAppWidget(context, manager, 0,true)

                        val refreshIntent = Intent()
                        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, "")
                        refreshIntent.action = "refresh"
                        context.sendBroadcast(refreshIntent)

                        // Tells every instance of this widget to re-read mList, which now holds
                        // the confirmed value.
                        val manager1 = AppWidgetManager.getInstance(context)
                        val appIds =
                            manager1.getAppWidgetIds(ComponentName(context, GroupQuickControlAppWidget::class.java))
                        manager1.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)

                    }
                })

            }

        }


    }
    /**
     * Fetches the device and group list with the token in the query string, then builds one row
     * per group from the response's info.device_group_bind.list and info.device_group_share.list,
     * skipping entries whose network is "01" or "03". A group becomes a row only if its cached
     * property is not empty, and that property's key "1" supplies the row's switch value; for
     * example, a group cached as {"1":255} becomes a row showing "255".
     */
    fun getdata(context: Context){
        val url = if(Locale.getDefault().language=="zh"){
            "https://api-cn.vendor.example"
        }else{
            "https://api-us.vendor.example"
        }
        val client1 = RxHttpPlugins.okHttpClient
        val request = Request.Builder()
            .url("$url/api/app/device_with_group/list?token=${getToken(SyncLocalDeviceChecker.repository)}")
            .get()
            .build()
        client1.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }
            override fun onResponse(call: Call, response: Response) {
                // Rows are collected into a new list that replaces the shared one after parsing, so
                // a malformed or failed response leaves it empty or partly filled.
                val newList = mutableListOf<QuickControl>()
                try {
                    val it = response.body?.bytes()

                    // The JSON is nested as strings: "info" holds a JSON string whose group fields
                    // are JSON strings again, so each level is parsed separately, and a missing
                    // level throws into the catch below.
                    val info = JSONObject.parseObject(it?.let { String(it) })
                    val group = JSONObject.parseObject(info.getString("info"))
                    val devive_group_bind =
                        JSONObject.parseObject(group.getString("device_group_bind"))

                    val array = devive_group_bind.getJSONArray("list")
                    array?.indices?.forEach {
                        val data = array?.get(it) as JSONObject
                        if (
                            data.getString("network").equals("01")
                            || data.getString("network").equals("03")
                        ) {
                        } else {
                            val i = data.getString("device_group_id")
                            val name = data.getString("device_group_name")
                            val ioca = data.getString("device_model_icon")
                            // The cached property decides whether a group is listed at all; a
                            // group with no cached value never appears.
                            val property = Repository.globalRepository.getGroupDeviceProperty(i!!)
                            if (!property.isEmpty()) {
                                val path = property.getString("1")
                                newList.add(
                                    QuickControl(
                                        true,
                                        path,
                                        i,
                                        name,
                                        ioca
                                    )
                                )
                            }
                        }
                    }
                    // Shared groups go through the same filter and are appended after the user's
                    // own groups, so rows keep that order.
                    val device_group_share =
                        JSONObject.parseObject(group.getString("device_group_share"))

                    val array1 = device_group_share.getJSONArray("list")

                    array1?.indices?.forEach {
                        val data = array1?.get(it) as JSONObject
                        if (
                            data.getString("network").equals("01")
                            || data.getString("network").equals("03")
                        ) {
                        } else {

                            val i = data.getString("device_group_id")
                            val name = data.getString("device_group_name")
                            val ioca = data.getString("device_model_icon")

                            val property = Repository.globalRepository.getGroupDeviceProperty(i)
                            if (!property.isEmpty()) {
                                val path = property.getString("1")
                                newList.add(
                                    QuickControl(
                                        true,
                                        path,
                                        i,
                                        name,
                                        ioca
                                    )
                                )
                            }

                        }
                    }
                } catch (e: Exception) {

                }
                // Clearing and refilling under the lock keeps the click callback, which also edits
                // mList under this lock, from interleaving with the swap.
                synchronized(GroupQuickControlFactory.listLock) {
                    GroupQuickControlFactory.mList?.clear()
                    GroupQuickControlFactory.mList?.addAll(newList)
                }
                // Tells every instance of this widget to re-read the replaced list.
                val manager = AppWidgetManager.getInstance(context)
                manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(ComponentName(context, GroupQuickControlAppWidget::class.java)), R.id.widget_list)
            }
        })
    }
    override fun onDisabled(context: Context?) {
    }
}
