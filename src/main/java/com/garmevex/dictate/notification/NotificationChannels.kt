/*
 * Creates or refreshes an Android notification channel for one of six fixed channel ids, mapping
 * each id to a title, a description and an importance. On the first call the channel is built with
 * private lockscreen visibility. For the recorder-stopped id, when the feature flag is on, it also
 * gets a custom sound, a red light and a vibration pattern. Later calls only refresh the name and
 * description from resources. The notifiers call this right before posting so that the channel
 * exists.
 */
package com.garmevex.dictate.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.common.util.FeatureFlags

object NotificationChannels {
@SuppressLint("NewApi")
@Suppress("DEPRECATION")
fun ensureChannel(context: Context, type: String) {
    // Channels exist only from Android 8. Earlier versions need no setup, and this return also
    // guards the API 26 channel calls below, which the NewApi suppression would otherwise flag.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    // If the service is missing or of an unexpected type, channel setup is skipped instead of
    // throwing.
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager
        ?: return

    val titleId: Int
    val descriptionId: Int
    val importance: Int

    // Any id outside these six throws IllegalArgumentException, so callers must pass one of these
    // exact strings.
    when (type) {
        "com.garmevex.notifications.sync" -> {
            titleId = R.string.sync_service_channel
            descriptionId = R.string.sync_service_channel_desc
            importance = NotificationManager.IMPORTANCE_NONE
        }

        "com.garmevex.notifications.upload" -> {
            titleId = R.string.recorder_service_channel
            descriptionId = R.string.recorder_service_channel_desc
            importance = NotificationManager.IMPORTANCE_MIN
        }

        "com.garmevex.notifications.recorder" -> {
            titleId = R.string.upload_service_channel
            descriptionId = R.string.upload_service_channel_desc
            importance = NotificationManager.IMPORTANCE_MIN
        }

        "com.garmevex.notifications.monitor" -> {
            titleId = R.string.monitor_service
            descriptionId = R.string.service_monitor_desc
            importance = NotificationManager.IMPORTANCE_MIN
        }

        "com.garmevex.notifications.recorder.stopped" -> {
            titleId = R.string.recorder_status_service_channel
            descriptionId = R.string.recorder_status_service_channel_desc
            importance = NotificationManager.IMPORTANCE_HIGH
        }

        "com.garmevex.notification.default" ->{
            titleId = R.string.service_notification_channel
            descriptionId = R.string.service_notification_channel_desc
            importance = NotificationManager.IMPORTANCE_DEFAULT
        }

        else -> throw IllegalArgumentException("Type for $type not found, aborting")
    }

    val name = context.resources.getString(titleId)
    val description = context.resources.getString(descriptionId)

    // For an existing channel only the name and description are reapplied, which keeps them in
    // step with the current resources. The channel's stored importance is resubmitted unchanged.
    // Sound, light and vibration keep whatever was set at creation, even if the feature flag
    // changes later.
    val existingChannel = manager.getNotificationChannel(type)
    if (existingChannel != null) {
        if (existingChannel.name != name) {
            existingChannel.name = name
        }
        if (existingChannel.description != description) {
            existingChannel.description = description
        }
        manager.createNotificationChannel(existingChannel)
        return
    }

    val channel = NotificationChannel(type, name, importance)
    channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    channel.description = description

    if (type == "com.garmevex.notifications.recorder.stopped") {
        if (FeatureFlags.isEnabled()) {
            val notificationSoundUri = Uri.parse(
                "android.resource://${context.packageName}/${R.raw.notification_warn}"
            )
            channel.lightColor = Color.RED
            channel.enableLights(true)
            channel.setSound(
                notificationSoundUri, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build()
            )
            // Vibration starts immediately, then gives three 100 ms pulses separated by 100 ms
            // pauses.
            channel.vibrationPattern = longArrayOf(0, 100, 100, 100, 100, 100)
        }
    }

    manager.createNotificationChannel(channel)
}
}
