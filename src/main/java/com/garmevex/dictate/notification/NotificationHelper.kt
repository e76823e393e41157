/*
 * Builds and posts the recorder and upload notifications: recorder stopped, upload complete,
 * upload error and upload progress. Every notification is posted under the tag
 * "com.garmevex.dictate". The recorder-stopped notice uses id 5, and the three upload notices
 * share id 3, so each upload notice replaces the one before it and cancelNotification(context, 3)
 * removes whichever is showing. Each method makes sure its channel exists before building. Any
 * exception is passed to LoggerDelegate.emitter when one is set, and is otherwise dropped, so
 * callers never see a failure.
 */
package com.garmevex.dictate.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.ui.activity.HomeActivity

object NotificationHelper {
/**
 * Forwards directly to UploadNotifier without using any of the channel or id handling below.
 */
fun showNotification(context: Context, title: Int, message: Int) = UploadNotifier.showUploadNotification(context, title, message)

@SuppressLint("InlinedApi")
fun showRecorderStopped(context: Context, reason: StopReason) {
    try {
        // If the notification service cannot be obtained, the method returns without showing
        // anything.
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // The channel is created before the builder refers to it, so the id passed to setChannelId
        // exists on systems that require channels.
        NotificationChannels.ensureChannel(context, "com.garmevex.notifications.recorder.stopped")
        val builder =
            NotificationCompat.Builder(context, "com.garmevex.notifications.recorder.stopped")
        builder.setChannelId("com.garmevex.notifications.recorder.stopped")
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.colorAccentPrimary))
        }
        val title = context.resources.getString(R.string.record_stopped)
        val content: String
        // Only PHONE_CALL gets the call-specific text, and every other StopReason falls back to
        // the system-reason text.
        when (reason) {
            StopReason.PHONE_CALL -> {
                content = context.resources.getString(R.string.record_stopped_call_reason)
            }
            else -> {
                content = context.resources.getString(R.string.record_stopped_system_reason)
            }
        }
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setSmallIcon(R.mipmap.status_bar_logo)
        builder.setAutoCancel(true)

        // Before Android O, sound, vibration and lights are set on the notification itself
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && FeatureFlags.isEnabled()) {
            val uri =
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + R.raw.notification_warn)
            // The first value is the delay before vibrating, and the rest alternate on and off:
            // three 100 ms pulses separated by 100 ms pauses.
            builder.setVibrate(longArrayOf(0, 100, 100, 100, 100, 100))
            // The LED blinks red, on for 500 ms and off for 2000 ms.
            builder.setLights(Color.RED, 500, 2000)
            builder.setSound(uri)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
        }
        val intent = Intent(context, HomeActivity::class.java)
        // Tapping brings an existing HomeActivity forward and clears the activities above it,
        // instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
        val notification = builder.build()
        // Id 5 keeps this notice apart from the upload notices on id 3, so a stop does not
        // overwrite upload status.
        notificationManager.notify("com.garmevex.dictate", 5, notification)
    } catch (e: Exception) {
        LoggerDelegate.emitter?.invoke(e)
    }
}

@SuppressLint("InlinedApi")
fun showUploadComplete(context: Context, confirmedItemsCount: Int) {
    // A zero or negative count shows nothing, and any progress or error notice still on id 3 is
    // removed.
    if (confirmedItemsCount <= 0) {
        cancelNotification(context, 3)
        return
    }

    try {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return

        val builder = NotificationCompat.Builder(context)

        NotificationChannels.ensureChannel(context, "com.garmevex.notifications.recorder")

        builder.setChannelId("com.garmevex.notifications.recorder")
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        builder.setAutoCancel(true)
        // FLAG_IMMUTABLE is only passed on M and later, and older versions get no flags.
        val contentFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                0,
                Intent().setPackage(context.packageName),
                contentFlags
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.colorAccentQuaternary))
        }

        // If setting the vector icon throws, the error is logged and the mipmap logo is used
        // instead, so the builder always has a small icon.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_check_circle_white_24dp)
            } else {
                builder.setSmallIcon(R.mipmap.status_bar_logo)
            }

        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
            builder.setSmallIcon(R.mipmap.status_bar_logo)
        }

        // The count picks the plural form and also fills the format argument, so 1 uses the
        // singular text and 3 uses the plural text with 3.
        builder.setContentTitle(
            context.resources.getQuantityString(
                R.plurals.task_uploaded_multi,
                confirmedItemsCount,
                confirmedItemsCount
            )
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
        }

        // Posting on id 3 replaces the ongoing progress notification with this summary.
        notificationManager.notify("com.garmevex.dictate", 3, builder.build())
    } catch (ex: Exception) {
        LoggerDelegate.emitter?.invoke(ex)
    }
}


@SuppressLint("InlinedApi")
fun showUploadError(context: Context, taskId: Int, taskUuid: String) {
    try {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        val builder = NotificationCompat.Builder(context)

        NotificationChannels.ensureChannel(context, "com.garmevex.notifications.recorder")

        builder.setChannelId("com.garmevex.notifications.recorder")
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        builder.setAutoCancel(true)

        val pendingIntent: PendingIntent
        val pendingIntentOpenTpro: PendingIntent
        // The retry intent goes to RecorderUploadService with the action "AddUpload" and the
        // task's uuid as an extra.
        val intent = Intent(context, RecorderUploadService::class.java)
        intent.action = "AddUpload"
        intent.putExtra("uuid", taskUuid)
        // taskId is the request code, so retry intents for different tasks stay separate
        // PendingIntents instead of replacing each other.
        pendingIntent = PendingIntent.getService(context, taskId, intent, 0)

        val intentOpenTpro = Intent(context, HomeActivity::class.java)
        intent.putExtra("uuid", taskUuid)
        pendingIntentOpenTpro = PendingIntent.getActivity(context, taskId, intentOpenTpro, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.colorAccentSecondary))
        }
        builder.setContentTitle(context.resources.getString(R.string.task_upload_error))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_error_white_24dp)
            } else {
                builder.setSmallIcon(R.mipmap.status_bar_logo)
            }

        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
            builder.setSmallIcon(R.mipmap.status_bar_logo)
        }


        // If the retry action cannot be added with its icon, it is added again without an icon and
        // opens the app instead of retrying.
        try {
            builder.addAction(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_refresh_gray_24dp else 0,
                context.getString(R.string.try_again),
                pendingIntent
            )
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
            builder.addAction(0, context.getString(R.string.try_again), pendingIntentOpenTpro)
        }

        // The second action always opens HomeActivity, and it falls back to an iconless version on
        // failure.
        try {
            builder.addAction(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_open_app_24dp else 0,
                context.getString(R.string.open_tpro_app),
                pendingIntentOpenTpro
            )
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
            builder.addAction(0, context.getString(R.string.open_tpro_app), pendingIntentOpenTpro)
        }

        val notification = builder.build()
        // On id 3 this error replaces any progress notice for the upload.
        notificationManager.notify("com.garmevex.dictate", 3, notification)
    } catch (ex: Exception) {
        LoggerDelegate.emitter?.invoke(ex)
    }
}

/**
 * Changes the caller's builder in place, posts it on id 3 and returns the same builder, so
 * repeated progress calls can reuse one builder.
 */
@SuppressLint("InlinedApi")
fun updateUploadProgress(
    context: Context,
    builder: NotificationCompat.Builder,
    percent: Int, waitToRead: Boolean
): NotificationCompat.Builder {
    try {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return builder

        NotificationChannels.ensureChannel(context, "com.garmevex.notifications.recorder")

        builder.setChannelId("com.garmevex.notifications.recorder")
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.colorAccentPrimary))
        }
        val title = context.resources.getString(R.string.task_upload_progress)
        val message = context.resources.getString(R.string.task_being_upload)
        // Without a usable percentage, the text reads waiting when waitToRead is true and
        // preparing otherwise.
        var progressMessage = context.resources.getString(
            if (waitToRead)R.string.waiting_upload
            else R.string.preparing_upload
        )

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_cloud_upload_24dp)
            } else {
                builder.setSmallIcon(R.mipmap.status_bar_logo)
            }

        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
            builder.setSmallIcon(R.mipmap.status_bar_logo)
        }

        // A known percentage replaces the waiting/preparing text
        if (percent in 1..100) {
            // The task_upload_progress string is used as the format pattern with percent as its
            // argument, while the task_being_upload text becomes the title.
            progressMessage = String.format(title, percent)
        }

        builder.setContentTitle(message)
        builder.setContentText(progressMessage)

        // Ongoing and not auto-cancelled, so the user cannot dismiss the notice while the upload
        // runs.
        builder.setAutoCancel(false)
        builder.setOngoing(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
        }
        // A percent of 0 shows an indeterminate bar, and 42 fills the bar to 42 of 100.
        builder.setProgress(100, percent, percent == 0)
        notificationManager.notify("com.garmevex.dictate", 3, builder.build())
    } catch (ex: Exception) {
        LoggerDelegate.emitter?.invoke(ex)
    }
    // The builder is returned even when posting failed, so the caller always gets its builder
    // back.
    return builder
}

fun cancelNotification(context: Context, notifyId: Int) {
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    // The cancel uses the same tag as posting, and if the service is missing the call does
    // nothing.
    notificationManager?.cancel("com.garmevex.dictate", notifyId)
}
}
