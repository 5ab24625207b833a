/*
 * Posts push messages as high-importance notifications through a lazily created singleton. Each
 * call makes sure the channel exists and wraps the intent in an activity PendingIntent. It then
 * posts under a counter that rises per call, so earlier notifications stay visible.
 */
package com.sydanor.app.lib.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.sydanor.app.R
import com.sydanor.app.init.AppInit

/**
 * Shows the push messages as notifications; tapping one starts the given intent.
 */
class NotificationUtils private constructor() {

    companion object {
        private const val PUSH_CHANNEL_ID = "push_message"

        private val sInstance by lazy { NotificationUtils() }

        @JvmStatic
        fun getInstance(): NotificationUtils = sInstance
    }

    private var notifyId = 0

    fun sendNotificationnDevice(title: String?, body: String?, intent: Intent) {
        val context = AppInit.context
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8; recreating the same channel on later calls leaves it
        // as it is, so this can run on every send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(PUSH_CHANNEL_ID, PUSH_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // notifyId is also the request code, so each notification gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not overwrite the previous one's extras.
        val pendingIntent = PendingIntent.getActivity(
            context, notifyId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.app_logo)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(notifyId++, notification)
    }
}
