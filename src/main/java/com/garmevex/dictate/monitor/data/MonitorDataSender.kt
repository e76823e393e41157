package com.garmevex.dictate.monitor.data

import android.content.Context
import android.content.Intent
import com.garmevex.dictate.notification.MessageNotifier
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.helper.sendAllLogs
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.service.websocket.MonitorWebSocketService
import com.google.firebase.messaging.RemoteMessage
import io.realm.Realm

/**
 * Runs a remote monitor command, from a push message or the monitor's websocket: "type" names the
 * command and "userId" the user it is for, who must be the one logged in here. A text push is
 * shown as a notification. With "NotifyWebSocket" set, the result goes back to the monitor.
 */
object MonitorDataSender {
    /** Uploads the app's logs. */
    const val SEND_LOGS = "SendLogs"

    /** Backs up the task "TaskUuidToBackup" names (BackupTaskService's action). */
    const val BACKUP_TASK = "ActionBackupTask"

    /** Backs up the layer "LayerUuidToBackup" names (BackupTaskService's action). */
    const val BACKUP_LAYER = "ActionBackupLayer"

    private const val BACKUP_SERVICE = "com.garmevex.dictate.service.backup.BackupTaskService"

    fun send(context: Context, data: Map<String, String>, message: RemoteMessage?) {
        message?.notification?.let {
            MessageNotifier.showNotification(context, message.messageId ?: "", it.title ?: "", it.body ?: "", true)
        }
        val type = data["type"] ?: return
        val userId = data["userId"] ?: ""
        val result = try {
            run(context, type, userId, data)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
            "Error: ${e.message ?: e.toString()}"
        }
        if (data["NotifyWebSocket"]?.toBoolean() == true) {
            MonitorWebSocketService.sendNotifyActionCompleted(context, userId, type, result)
        }
    }

    private fun run(context: Context, type: String, userId: String, data: Map<String, String>): String {
        val realm = Realm.getDefaultInstance()
        val user = realm.loadValidUser()
        realm.close()
        if (user == null || user.id.toString() != userId) {
            return "Error: User not found"
        }
        return when (type) {
            SEND_LOGS -> {
                OkHttpClientManager().instance.sendAllLogs()
                "Success: Logs sent"
            }
            BACKUP_TASK, BACKUP_LAYER -> {
                val extra = if (type == BACKUP_TASK) "TaskUuidToBackup" else "LayerUuidToBackup"
                // BackupTaskService is started by name: its class is built with the other services.
                context.startService(
                    Intent(type).setClassName(context, BACKUP_SERVICE)
                        .putExtra("FromPush", true)
                        .putExtra(extra, data[extra])
                )
                "Success: Backup started"
            }
            else -> "Error: Unknown command $type"
        }
    }
}
