/*
 * Builds a silent notification that stays after a tap and opens the app's launch activity when
 * tapped. The service is promoted to the foreground with it only when
 * AppFrontStatusManager.isFront is true. The notification is rebuilt on every start command, and
 * onDestroy removes it through stopForeground(true). Binding is not supported, so onBind returns
 * null.
 */
package com.sydanor.app.lib.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import app.sydanor.app.R

import com.sydanor.app.init.AppInit
import com.sydanor.common.state.manage.front.AppFrontStatusManager

class KeepAliveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // then the notification gets no content intent.
        val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent: PendingIntent? = if (launchIntent != null) {
            // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is
            // added there. FLAG_CANCEL_CURRENT replaces any earlier intent with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    AppInit.context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                )
            } else {
                PendingIntent.getActivity(
                    AppInit.context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            }
        } else {
            null
        }

        val mBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(AppInit.context, "play_music")
                .setContentTitle(getString(R.string.app_text2000))
                .setContentText(getString(R.string.app_text2001))
                .setSmallIcon(R.mipmap.app_logo)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setSilent(true)
                .setContentIntent(pendingIntent)

        val notification: Notification = mBuilder.build()
        // When the flag is false, startForeground is not called for this start.
        if (AppFrontStatusManager.isFront) {
            startForeground(110, notification)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
