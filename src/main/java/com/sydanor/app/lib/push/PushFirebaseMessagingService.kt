/*
 * Handles Firebase Cloud Messaging callbacks, where only incoming messages are acted on and every
 * other callback just defers to the base service. A message carrying a notification payload
 * becomes an intent aimed at StartUpActivity, which NotificationUtils posts as a local
 * notification with the payload's title and body.
 */
package com.sydanor.app.lib.push

import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.utils.NotificationUtils
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.common.utils.tryCatch
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onSendError(msgId: String, error: Exception) {
        super.onSendError(msgId, error)
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Data-only messages have a null notification, so they show nothing.
        remoteMessage.notification?.let {
            val intent = remoteMessage.toIntent()
            // Pointing the message's intent explicitly at StartUpActivity makes a tap on the
            // notification open that screen, keeping the message extras.
            intent.setClass(AppInit.context, StartUpActivity::class.java)
            intent.extras?.getString("key_v1")
            intent.let { t ->
                tryCatch { NotificationUtils.getInstance().sendNotificationnDevice(it.title,it.body,t) }
            }
        }
    }
}
