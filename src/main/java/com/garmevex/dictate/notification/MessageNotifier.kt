/*
 * Posts one notification on the shared default channel, creating that channel first because
 * Android 8 and later will not show a notification on a channel that does not exist. The builder
 * gets a title, text, auto-cancel, a priority and optional vibration. The icon and accent color
 * are set inside a guarded block, and the notification is posted under a fixed tag with an id
 * derived from the message id.
 */
package com.garmevex.dictate.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.annotation.ColorInt
import androidx.core.app.NotificationCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate

object MessageNotifier {
@SuppressLint("InlinedApi")
fun showNotification(
    context: Context,
    messageId: String,
    title: String,
    message: String,
    vibrate: Boolean,
    @ColorInt color: Int = Color.WHITE
) {
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    NotificationChannels.ensureChannel(
        context,
        "com.garmevex.notification.default"
    )

    val notificationBuilder = NotificationCompat.Builder(
        context,
        "com.garmevex.notification.default"
    )

    notificationBuilder.apply {
        setContentTitle(title)
        setContentText(message)
        setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            priority = NotificationManager.IMPORTANCE_HIGH
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            priority = NotificationCompat.PRIORITY_MAX
        }

        // The pattern alternates off and on durations: wait 1000 ms, then vibrate 500 ms. On
        // Android 8 and later the channel's vibration settings apply instead.
        if (vibrate) {
            setVibrate(
                longArrayOf(
                    1000,
                    500
                )
            )
        }
    }

    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_cloud_upload_24dp)
            // White is the default value and means "no accent", so passing white explicitly also
            // leaves the builder color unset.
            if (color != Color.WHITE) {
                notificationBuilder.color = color
            }
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        }
    } catch (e: Exception) {
        // If setting the icon throws, the error goes to the logger hook when one is set, and the
        // launcher icon is used so that build() still has an icon.
        LoggerDelegate.emitter?.invoke(e)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
    }

    // The tag and id together identify the notification, so posting again with the same messageId
    // replaces the earlier notification instead of adding a second one.
    notificationManager.notify(
        "com.garmevex.dictate", messageId.hashCode(), notificationBuilder.build()
    )
}
}
