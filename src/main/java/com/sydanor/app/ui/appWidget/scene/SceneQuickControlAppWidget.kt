/*
 * Drives the scene home-screen widget. Each update binds the list to SceneQuickControlServer and
 * installs a broadcast template back to this provider, so a tapped row arrives in onReceive as
 * "clickAction" with that row's "sceneId". A click posts the scene to the cloud with the stored
 * token. "refresh" only asks the list to reload from SceneQuickControlFactory's shared mList.
 * Without a token, the shared list is cleared before the reload.
 */
package com.sydanor.app.ui.appWidget.scene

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
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.repository.getToken
import com.tencent.mmkv.MMKV

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import rxhttp.RxHttpPlugins

/**
 * Android 原生小组件 - 场景快捷控制: the user's scenes (rows from SceneQuickControlServer /
 * SceneQuickControlFactory). Tapping a row runs the scene on the cloud, as the group widget
 * switches a group.
 */
class SceneQuickControlAppWidget : AppWidgetProvider() {
    /**
     * onUpdate passes isLoad false, so a periodic update redraws from the list already held
     * instead of fetching here.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, false)
        }
    }

    override fun onEnabled(context: Context?) {
        // MMKV is initialised only when it has no root directory yet, so a process started just
        // for the widget gets it once.
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context)
        }
    }

    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isLoad: Boolean = false) {
        val views = RemoteViews(context.packageName, R.layout.quick_control_widget)

        val startIntent = Intent(context, SceneQuickControlServer::class.java)
        startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Putting the intent into its own data URI makes intents for different widget ids unequal,
        // so each widget gets its own adapter rather than a cached shared one.
        startIntent.data = Uri.parse(startIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.widget_list, startIntent)

        // Mutable from Android 12, so each row's fill-in intent can add its "sceneId".
        val intent = Intent(context, SceneQuickControlAppWidget::class.java)
        intent.action = "clickAction"
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The data URI also keeps each widget's click template distinct, although the request code
        // is always 0.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, 0, intent, flags))

        // With no token the list is emptied, so the widget shows no scenes.
        if (getToken(SyncLocalDeviceChecker.repository).isNullOrBlank()) {
            SceneQuickControlFactory.mList?.clear()
        } else if (isLoad) {
            // isLoad starts a fresh fetch; the factory notifies the widgets itself when the data
            // arrives, so the notify below redraws with the list as it is now.
            SceneQuickControlFactory(context.applicationContext, null).getdata(context.applicationContext)
        }
        // Every scene widget, not only appWidgetId, is told to reload its list.
        val appIds = appWidgetManager.getAppWidgetIds(ComponentName(context, SceneQuickControlAppWidget::class.java))
        appWidgetManager.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate and onEnabled.
        super.onReceive(context, intent)
        when (intent.action) {
            "clickAction" -> {
                val sceneId = intent.getStringExtra("sceneId") ?: return
                // {"token":…,"type":"scene","target_id":sceneId}
                val data = JSONObject()
                data.put("token", getToken(SyncLocalDeviceChecker.repository))
                data.put("type", "scene")
                data.put("target_id", sceneId)
                val request = Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url("${HttpConfig.DOHOME_DOMAIN}${HttpConfig.API_POST_EFFECTSCENE_AUTO}")
                    .post(data.toJSONString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                    .build()
                // The call runs on OkHttp's threads; failures are dropped, and the response is
                // only closed to free the connection, so nothing is redrawn after a scene runs.
                RxHttpPlugins.okHttpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                    }
                })
            }
            "refresh" -> {
                // Reloads every scene widget's list from the factory's current mList without
                // fetching.
                val manager = AppWidgetManager.getInstance(context)
                val appIds = manager.getAppWidgetIds(ComponentName(context, SceneQuickControlAppWidget::class.java))
                manager.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)
            }
        }
    }
}
