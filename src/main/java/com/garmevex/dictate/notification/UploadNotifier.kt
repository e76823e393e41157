/*
 * Posts a fixed-id upload notification on the upload channel, taking the title and message as
 * string resource ids and resolving them here. It makes sure the channel exists, fills in the
 * builder, picks an icon with a launcher-icon fallback, and posts under the shared app tag.
 */
package com.garmevex.dictate.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate

object UploadNotifier {
/**
 * This is a thin pass-through, so an unknown channel id throws from ensureChannel.
 */
fun createChannel(context: Context, channelId: String) = NotificationChannels.ensureChannel(context, channelId)

@SuppressLint("InlinedApi")
fun showUploadNotification(context: Context, title: Int, message: Int) {
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notificationBuilder = NotificationCompat.Builder(context)
    // The channel is created before posting because on Android 8 and later the builder's channel
    // id must name an existing channel for the notification to show.
    NotificationChannels.ensureChannel(context, "com.garmevex.notifications.upload")
    notificationBuilder.setChannelId("com.garmevex.notifications.upload")
    notificationBuilder.apply {
        setContentTitle(context.resources.getString(title))
        setContentText(context.resources.getString(message))
        setAutoCancel(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
        }
    }
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_cloud_upload_24dp)
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        }
    } catch (e: Exception) {
        LoggerDelegate.emitter?.invoke(e)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
    }
    // The constant id 729 means each call replaces the previous upload notification rather than
    // stacking a new one.
    notificationManager.notify(
        "com.garmevex.dictate",
        729,
        notificationBuilder.build()
    )
}
}
