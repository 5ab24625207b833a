package com.sydanor.app.ui.appWidget.device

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

import com.sydanor.app.lib.check.SyncLocalDeviceChecker
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.ui.page.StartUpActivity
import com.tencent.mmkv.MMKV

/**
 * Android 原生小组件 - 设备快捷控制: the bound and shared devices with their online and switch
 * state (rows from QuickControlServer / QuickControlFactory). Tapping a row opens the device
 * through StartUpActivity, the same path as a device shortcut.
 */
class QuickControlAppWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, false)
        }
    }

    override fun onEnabled(context: Context?) {
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context)
        }
    }

    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isLoad: Boolean = false) {
        val views = RemoteViews(context.packageName, R.layout.quick_control_widget)

        val startIntent = Intent(context, QuickControlServer::class.java)
        startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        startIntent.data = Uri.parse(startIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.widget_list, startIntent)

        // The row's fill-in intent adds "content" (the device id), so the template must be mutable
        // from Android 12.
        val intent = Intent(context, QuickControlAppWidget::class.java)
        intent.action = "clickAction"
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, 0, intent, flags))

        // With no token the list is emptied, so the widget shows no devices. isLoad refetches the
        // devices and their states; the factory notifies the widgets when they arrive.
        if (getToken(SyncLocalDeviceChecker.repository).isNullOrBlank()) {
            QuickControlFactory.mQuickControlList?.clear()
        } else if (isLoad) {
            QuickControlFactory(context.applicationContext, null).getdata(context.applicationContext)
        }
        val appIds = appWidgetManager.getAppWidgetIds(ComponentName(context, QuickControlAppWidget::class.java))
        appWidgetManager.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            "clickAction" -> {
                val deviceId = intent.getStringExtra("content") ?: return
                // MainActivity.parseIntent opens the device for key_v1 "shortCutCompact".
                val open = Intent(context, StartUpActivity::class.java)
                open.putExtra("key_v1", "shortCutCompact")
                open.putExtra("deviceID", deviceId)
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(open)
            }
            "refresh" -> {
                val manager = AppWidgetManager.getInstance(context)
                val appIds = manager.getAppWidgetIds(ComponentName(context, QuickControlAppWidget::class.java))
                manager.notifyAppWidgetViewDataChanged(appIds, R.id.widget_list)
            }
        }
    }
}
