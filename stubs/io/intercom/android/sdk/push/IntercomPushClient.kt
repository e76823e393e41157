/*
 * Stand-in for the Intercom messenger SDK's push.IntercomPushClient (see ../Intercom.kt): tells
 * Intercom's pushes from the app's own, shows an Intercom push as a chat notification, and keeps
 * the push token Intercom is given. Only the members the project calls; it talks to no one.
 */
package io.intercom.android.sdk.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

class IntercomPushClient {

    /** Intercom marks its pushes with receiver = intercom_sdk. */
    fun isIntercomPush(data: Map<String, String>): Boolean = data["receiver"] == "intercom_sdk"

    fun handlePush(application: Application, data: Map<String, String>) {
        val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Intercom", NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(application, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(data["author_name"] ?: "Intercom")
            .setContentText(data["message"].orEmpty())
            .setAutoCancel(true)
            .build()
        manager.notify(CHANNEL, data["conversation_id"].hashCode(), notification)
    }

    fun sendTokenToIntercom(application: Application, token: String) {
        pushToken = token
    }

    companion object {
        private const val CHANNEL = "intercom_chat"

        /** The push token Intercom was last given. */
        @Volatile
        var pushToken: String? = null
            private set
    }
}
