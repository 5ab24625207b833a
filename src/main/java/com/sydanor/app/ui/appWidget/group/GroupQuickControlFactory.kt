/*
 * Supplies the rows of a group quick-control app widget list. onCreate schedules getdata one
 * second later. getdata fetches the group list with OkHttp and keeps groups whose network value is
 * neither "01" nor "03" and that have a stored property object. It swaps those groups into the
 * companion list under listLock, then tells each GroupQuickControlAppWidget instance to refresh
 * widget_list. The host then calls getCount and getViewAt, which read the same list under the
 * lock. onDestroy clears the list once no widget of that provider is left.
 */
package com.sydanor.app.ui.appWidget.group

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.sydanor.app.R

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.sydanor.app.lib.check.SyncLocalDeviceChecker
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.ui.appWidget.device.QuickControl

import java.util.Locale

import rxhttp.RxHttpPlugins

class GroupQuickControlFactory(var context: Context, var intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    var list: (() -> Unit)? = null

    companion object {
        /**
         * Lives in the companion, so every factory instance shares one list. It is filled on the
         * OkHttp callback thread and cleared when no group widget is left. Read and written under
         * listLock.
         */
        var mList: MutableList<QuickControl>? = mutableListOf()
        /**
         * This is the monitor for mList; getCount, getViewAt, onDestroy and the response callback
         * all synchronize on it.
         */
        internal val listLock = Any()
    }

    /**
     * Set in onCreate. getViewAt and the delayed getdata call read it with !!, so they need
     * onCreate to have run first.
     */
    private var mContext: Context? = null

    override fun onCreate() {

        mContext = context
        // The first fetch starts a second after creation. Until its callback lands, getCount
        // reports whatever the shared list already holds, which may be rows loaded by another
        // instance.
        Handler(Looper.getMainLooper()).postDelayed({
            getdata(mContext!!)
        }, 1000)

    }


    /**
     * Left empty because the network callback replaces the list itself and then triggers
     * notifyAppWidgetViewDataChanged.
     */
    override fun onDataSetChanged() {
    }

    override fun onDestroy() {


        val manager = AppWidgetManager.getInstance(context)
        // The shared list is cleared only when this provider has no widgets left, so other live
        // widgets keep their rows when one factory is destroyed.
        if (manager.getAppWidgetIds(ComponentName(context, GroupQuickControlAppWidget::class.java)).isEmpty()) {
            synchronized(listLock) { mList?.clear() }
        }
    }

    override fun getCount(): Int {
        // Starts as an empty list and is only cleared or refilled in this code, so the !! does not
        // meet null here.
        return synchronized(listLock) { mList!!.size }
    }

    override fun getViewAt(position: Int): RemoteViews? {
        val packageName: String = mContext!!.packageName
        val remoteView = RemoteViews(packageName, R.layout.item_quick_control)
        // The whole row is built while holding listLock, including the blocking icon load, so the
        // response callback waits for the row before swapping data.
        try { synchronized(listLock) {
            if (mList == null)
                return null
            if (mList!!.size == 0) return null
            if (position < 0 || position > mList!!.size) {
                return null
            }
            if (position > 0 || position < mList!!.size) {

                remoteView.setTextViewText(R.id.item_text, mList!![position].name)
                val deviceID = mList!![position].deviceID

                // 没有图标时显示默认图标，否则同步加载
                if (mList!![position].ioca == "" || mList!![position].ioca == null) {
                    val decodeResource = BitmapFactory.decodeResource(mContext!!.resources, R.mipmap.app_logo)
                    remoteView.setImageViewBitmap(R.id.iv_image, decodeResource)
                } else {
                    try {
                        // submit().get() blocks until Glide delivers the bitmap or throws, and any
                        // exception falls back to app_logo3.
                        val bitmap = Glide.with(context)
                            .asBitmap()
                            .load(mList!![position].ioca)
                            .placeholder(R.mipmap.app_logo3)
                            .error(R.mipmap.app_logo3)
                            .submit().get()
                        remoteView.setImageViewBitmap(R.id.iv_image, bitmap)
                    } catch (e: Exception) {
                        remoteView.setImageViewResource(R.id.iv_image, R.mipmap.app_logo3)
                    }
                }
                // The online indicator is hidden for every group row.
                remoteView.setViewVisibility(R.id.iv_online, View.GONE)
                // A switch value of "0" shows iv_switch and null leaves its visibility unchanged.
                // Any other value, such as "1", hides it.
                when (mList!![position].switch) {
                    "0" -> {
                        remoteView.setViewVisibility(R.id.iv_switch, View.VISIBLE)
                    }
                    null -> {
                    }
                    else -> {
                        remoteView.setViewVisibility(R.id.iv_switch, View.GONE)
                    }
                }

                // 点击事件的填充 Intent
                val fillIntent = Intent()
                // These extras are merged into the click template set on the widget list when the
                // item is tapped.
                fillIntent.putExtra("deviceID", deviceID)
                fillIntent.putExtra("switch", mList?.get(position)?.switch)
                remoteView.setOnClickFillInIntent(R.id.item, fillIntent)

            }
        }} catch (e: Exception) {

        }

        // If an exception is thrown inside the block, the partly filled view is still returned.
        return remoteView
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so after a refill a row's id follows its index, not its group.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * json数据转换成实体类集合
     */
    fun getdata(context: Context) {

        // The server host depends on the default locale: language "zh" picks the first host, and
        // every other language picks the second.
        var url = ""
        if (Locale.getDefault().language == "zh") {
            url = "https://api-cn.vendor.example"
        } else {
            url = "https://api-us.vendor.example"
        }
        val request: okhttp3.Request = okhttp3.Request.Builder()
            .url(url + "/api/app/device_with_group/list?token=${SyncLocalDeviceChecker.repository.getToken()}")
            .get()
            .build()
        // enqueue runs asynchronously and the callbacks arrive on an OkHttp thread. onFailure
        // ignores the error, so the list and the widgets stay as they were.
        RxHttpPlugins.okHttpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // Rows are collected into a new list that replaces the shared one after parsing. A
                // response that fails partway leaves it empty or partial, and the widgets are still
                // notified below.
                val newList = mutableListOf<QuickControl>()
                try {

                    // The body is read whole as UTF-8. A null body makes !! throw, which the catch
                    // below absorbs, leaving newList empty.
                    val string = response.body?.bytes()
                        ?.let { String(it, Charsets.UTF_8) }!!
                    val json = JSONObject.parseObject(string)
                    // The expected shape is an info object holding device_group_bind and
                    // device_group_share, each a JSON string whose object has a list array.
                    val info = JSONObject.parseObject(json.getString("info"))
                    val jsonObject = JSONObject.parseObject(info.getString("device_group_bind"))
                    val list: JSONArray? = jsonObject.getJSONArray("list")
                    if (list != null) {
                        for (i in 0 until list.size) {
                            val jsonObject = list.get(i) as JSONObject
                            val network = jsonObject.getString("network")
                            // Rows whose network is "01" or "03" are dropped. A missing network
                            // (null) passes this test.
                            if (!network.equals("01") && !network.equals("03")) {
                                val deviceId = jsonObject.getString("device_group_id")
                                val deviceName = jsonObject.getString("device_group_name")
                                val deviceIoca = jsonObject.getString("device_model_icon")
                                var groupDeviceProperty =
                                    Repository.globalRepository.getGroupDeviceProperty(deviceId)
                                // Groups with no stored property object are skipped. The switch
                                // state is read from key "1" of that object and may be null.
                                if (!groupDeviceProperty.isEmpty()) {
                                    var switch = groupDeviceProperty.getString("1")
                                    newList.add(QuickControl(true, switch, deviceId, deviceName, deviceIoca))
                                }
                            }
                        }
                    }

                    // Shared groups go through the same filter and are appended after the bound
                    // ones, so bound groups appear first.
                    val jsonObject2 = JSONObject.parseObject(info.getString("device_group_share"))
                    val list2: JSONArray? = jsonObject2.getJSONArray("list")
                    if (list2 != null) {
                        for (i in 0 until list2.size) {
                            val jsonObject = list2.get(i) as JSONObject
                            val network = jsonObject.getString("network")
                            if (!network.equals("01") && !network.equals("03")) {
                                val deviceId = jsonObject.getString("device_group_id")
                                val deviceName = jsonObject.getString("device_group_name")
                                val deviceIoca = jsonObject.getString("device_model_icon")
                                var groupDeviceProperty =
                                    Repository.globalRepository.getGroupDeviceProperty(deviceId)

                                if (!groupDeviceProperty.isEmpty()) {
                                    var switch = groupDeviceProperty.getString("1")
                                    newList.add(
                                        QuickControl(
                                            true,
                                            switch,
                                            deviceId,
                                            deviceName,
                                            deviceIoca
                                        )
                                    )
                                }

                            }
                        }
                    }


                } catch (e: Exception) {

                }
                // Clearing and refilling happen in one locked block, so getCount and getViewAt
                // never see a half-built list.
                synchronized(listLock) {
                    mList?.clear()
                    mList?.addAll(newList)
                }
                val manager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, GroupQuickControlAppWidget::class.java)
                val ids = manager.getAppWidgetIds(componentName)
                // This makes the host re-query getCount and getViewAt for widget_list on every
                // widget id of this provider.
                manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)

            }
        })
    }

}
