/*
 * Serves the rows of the scene widget's list from the companion's mList, which it refills by an
 * asynchronous GET of the scene list. onCreate schedules the first fetch one second later on the
 * main looper. Each reply builds a new list, swaps it into mList and asks every scene widget to
 * reload. The host then reads getCount and getViewAt again. onDataSetChanged does nothing, so a
 * reload re-reads whatever mList holds at that moment.
 */
package com.sydanor.app.ui.appWidget.scene

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.sydanor.app.R

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.check.SyncLocalDeviceChecker
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.ui.appWidget.device.QuickControl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import rxhttp.RxHttpPlugins

/**
 * Supplies the rows of the scene quick-control widget: the user's scenes, fetched from the
 * server one second after creation. A row's deviceID holds the scene id and its ioca the scene's
 * icon code.
 */
class SceneQuickControlFactory(var context: Context, var intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    /**
     * mList is volatile, so a list swapped in from an OkHttp thread is seen by the threads that
     * call getCount and getViewAt.
     */
    companion object {
        /**
         * Shared by every factory instance and by SceneQuickControlAppWidget.
         */
        @Volatile
        var mList: MutableList<QuickControl>? = mutableListOf()
    }

    override fun onCreate() {
        // Until this fetch answers, rows come from whatever mList already holds.
        Handler(Looper.getMainLooper()).postDelayed({
            getdata(context)
        }, 1000)
    }

    override fun onDataSetChanged() {
    }

    override fun onDestroy() {
        val manager = AppWidgetManager.getInstance(context)
        // The shared list is cleared only when no scene widget remains, so a factory torn down
        // while widgets still exist leaves the rows for the next one.
        if (manager.getAppWidgetIds(ComponentName(context, SceneQuickControlAppWidget::class.java)).isEmpty()) {
            mList?.clear()
        }
    }

    override fun getCount(): Int = mList?.size ?: 0

    override fun getViewAt(position: Int): RemoteViews? {
        val list = mList ?: return null
        // Out-of-range positions give null, since the list may be swapped between getCount and
        // this call.
        if (position < 0 || position >= list.size) return null
        val remoteView = RemoteViews(context.packageName, R.layout.item_quick_control)
        val scene = list[position]
        remoteView.setTextViewText(R.id.item_text, scene.name)
        remoteView.setImageViewResource(R.id.iv_image, SceneUtils.getSceneRes(scene.ioca ?: ""))
        // The online and switch markers of the shared row layout are hidden for scene rows.
        remoteView.setViewVisibility(R.id.iv_online, View.GONE)
        remoteView.setViewVisibility(R.id.iv_switch, View.GONE)
        // The scene id is merged into the widget's click template.
        val fillInIntent = Intent()
        fillInIntent.putExtra("sceneId", scene.deviceID)
        remoteView.setOnClickFillInIntent(R.id.item, fillInIntent)
        return remoteView
    }

    /**
     * GET /api/app/scene/list; the list is replaced when the answer arrives, then every scene
     * widget is told to redraw.
     */
    fun getdata(context: Context) {
        val request = Request.Builder()
            .url("${HttpConfig.DOHOME_DOMAIN}${HttpConfig.API_GET_SCENE_LIST}?token=${getToken(SyncLocalDeviceChecker.repository)}")
            .get()
            .build()
        RxHttpPlugins.okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing "info" or "list" yields an empty list that still replaces mList;
                    // an unparsable body throws into the catch and leaves mList as it was.
                    val info = JSONObject.parseObject(response.body?.string()).getJSONObject("info")
                    val array = info?.getJSONArray("list")
                    val newList = mutableListOf<QuickControl>()
                    array?.indices?.forEach {
                        val data = array.getJSONObject(it)
                        newList.add(
                            QuickControl(true, null, data.getString("scene_id"), data.getString("scene_name"), data.getString("icon_code"))
                        )
                    }
                    // The new list is swapped in whole rather than edited, so a reader holding the
                    // old one keeps a consistent list.
                    mList = newList
                    val manager = AppWidgetManager.getInstance(context)
                    val appIds = manager.getAppWidgetIds(ComponentName(context, SceneQuickControlAppWidget::class.java))
                    manager.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)
                } catch (e: Exception) {
                }
            }
        })
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
