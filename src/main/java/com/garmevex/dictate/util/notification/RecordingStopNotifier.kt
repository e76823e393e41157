/*
 * Passes a recording stop and its reason on to NotificationHelper's recorder-stopped notification.
 */
package com.garmevex.dictate.util.notification

import android.content.Context
import com.garmevex.dictate.notification.NotificationHelper
import com.garmevex.dictate.notification.StopReason

object RecordingStopNotifier {
    fun notifyStopped(context: Context, reason: StopReason) = NotificationHelper.showRecorderStopped(context, reason)
}
