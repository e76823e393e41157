/*
 * Runs as a foreground upload service that turns incoming intents into upload requests on an
 * injected presenter and turns the presenter's callbacks into notifications, badge counts, local
 * broadcasts and starts of the delete, backup and attachment services. onCreate must show the
 * foreground notification, inject, and only then attach this service as the presenter's view,
 * because every later intent or callback goes through that presenter. The progress throttle
 * timestamps, the success counter and the badge count are plain fields, so they reset whenever the
 * service is recreated. Success and error callbacks end in a check that stops the service once the
 * presenter has nothing pending, uploading or transcoding.
 */
package com.garmevex.dictate.service.recorderUpload

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.DaggerUploadComponent
import com.garmevex.dictate.di.component.UploadComponent
import com.garmevex.dictate.di.module.RecorderUploadModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.presenter.RecorderUploadPresenter
import com.garmevex.dictate.service.backup.BackupTaskService
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.FileDirectories
import me.leolin.shortcutbadger.ShortcutBadger
import javax.inject.Inject

/**
 * Foreground service that uploads recordings through [RecorderUploadPresenter].
 *
 * It translates Android intents into calls on the presenter and receives its callbacks,
 * fanning them back out as [LocalBroadcastManager] broadcasts, notification updates,
 * badge counts, and task-backup / task-delete dispatches.
 *
 * The service stops itself when no tasks are pending or in flight.
 */
class RecorderUploadService : Service(), RecorderUploadPresenter.RecordingUploadView {

    /**
     * Delegates the per-task error notification to the helper, passing the id the presenter chose
     * for that task and its uuid.
     */
    override fun notifyTaskUploadErrorNotification(
        notificationId: Int,
        uuid: String,
    ) {
        com.garmevex.dictate.notification.NotificationHelper.showUploadError(
            applicationContext,
            notificationId,
            uuid,
        )
    }
    /**
     * Time of the last progress notification; 0 until the first throttled update.
     */
    private var lastProgressNotifyTime = 0L
    /**
     * Elapsed time since lastProgressNotifyTime, computed on each progress callback that does not
     * post a notification and compared against 300 ms on the next one.
     */
    private var timeSinceLastProgressNotify = 0L
    /**
     * Running count of successful uploads in this service instance, shown in the completion
     * notification.
     */
    private var uploadedCount = 0

    companion object {
        /**
         * The class name doubles as the action of every local broadcast sent here; receivers tell
         * the kinds apart by the "BroadcastReceiverType" extra.
         */
        private val TAG = RecorderUploadService::class.java.name
        fun getTag() = TAG
    }

    /**
     * Built on first access, which is the inject call in onCreate; the module is given this
     * service as the presenter's view.
     */
    private val uploadComponent: UploadComponent by lazy {
        DaggerUploadComponent.builder()
            .appComponent(AppComponentHolder.from(this).appComponent())
            .recorderUploadModule(RecorderUploadModule(this))
            .build()
    }

    /**
     * Set by uploadComponent.inject in onCreate; any use before that throws, since the property is
     * lateinit.
     */
    @Inject lateinit var recorderUploadPresenter: RecorderUploadPresenter

    /* ---- App badge helpers ---- */

    private var badgeCount = 0

    /**
     * Failures from the badge library are swallowed, so a badge error never interrupts the upload
     * callbacks that call this.
     */
    private fun incrementBadge() {
        try {
            badgeCount++
            ShortcutBadger.applyCount(applicationContext, badgeCount)
        } catch (_: Exception) {}
    }

    /**
     * The count never goes below zero, so a success without a matching earlier error leaves the
     * badge at 0.
     */
    private fun decrementBadge() {
        try {
            if (badgeCount > 0) {
                badgeCount--
                ShortcutBadger.applyCount(applicationContext, badgeCount)
            }
        } catch (_: Exception) {}
    }

    /* ---- Lifetime delegation ---- */

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Foreground status comes first so the service is promoted as early as possible; the presenter
     * is attached only after injection has assigned it.
     */
    override fun onCreate() {
        showForegroundNotification()
        uploadComponent.inject(this)
        super.onCreate()
        recorderUploadPresenter.attachView(this)
    }

    @Suppress("DEPRECATION")
    private fun showForegroundNotification() {
        // Below Android O nothing is shown and startForeground is never called, so the service
        // runs as a background service there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val context = applicationContext ?: return
            com.garmevex.dictate.notification.NotificationChannels.ensureChannel(context, "com.garmevex.notifications.recorder")
            val title = context.getString(
                R.string.app_running,
                context.getString(R.string.recording_upload_service),
            )

            val builder = Notification.Builder(context, "com.garmevex.notifications.recorder")
                .setContentTitle(title)
                .setContentText(context.getString(R.string.service_stop_completed))

            // If the vector upload icon cannot be set, the error is reported and the mipmap logo
            // is used instead, so the notification still gets a small icon.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_cloud_upload_24dp)
                } else {
                    builder.setSmallIcon(R.mipmap.status_bar_logo)
                }
            } catch (exception: Exception) {
                LoggerDelegate.emitter?.invoke(exception)
                builder.setSmallIcon(R.mipmap.status_bar_logo)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val accentColor = ContextCompat.getColor(context, R.color.colorAccentPrimary)
                builder.setColor(accentColor)
            }

            val notification = builder.build()
            // Assigning replaces every other flag with FLAG_AUTO_CANCEL alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL
            startForeground(3, notification)
        }
    }

    /**
     * The map values are the notification ids of tasks still uploading; they are read and
     * cancelled before the presenter is destroyed.
     */
    override fun onDestroy() {
        // Cancel the notifications of the tasks still uploading before the service dies.
        for ((_, id) in recorderUploadPresenter.getKeyTaskUploading()) {
            com.garmevex.dictate.notification.NotificationHelper.cancelNotification(applicationContext, id)
        }
        recorderUploadPresenter.destroy()
        super.onDestroy()
    }

    /**
     * When the app's task is swiped away, the per-task upload notifications are cancelled, but the
     * service itself is not stopped here.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        for (id in recorderUploadPresenter.getKeyTaskUploading().values) {
            com.garmevex.dictate.notification.NotificationHelper.cancelNotification(applicationContext, id)
        }
        super.onTaskRemoved(rootIntent)
    }

    /* ---- Intent dispatch ---- */

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a system restart, does nothing; every path returns
        // START_NOT_STICKY so the system does not recreate the service by itself.
        if (intent == null) {
            return Service.START_NOT_STICKY
        }

        when (intent.action) {
            "StopRecordingUploadService" -> {
                stopSelf()
                return Service.START_NOT_STICKY
            }
            "AddUpload" -> {
                // A single uuid may carry the silent flag and the id of an older parent task; -1
                // is passed when "oldTaskId" is absent.
                val singleFile = intent.getStringExtra("uuid")
                if (singleFile != null) {
                    val silentUpload = intent.getBooleanExtra("silentUpload", false)
                    val oldTaskParentId = intent.getIntExtra("oldTaskId", -1)
                    // Uuids the presenter already reports as uploading or transcoding are skipped,
                    // so a repeated intent does not start a second upload.
                    if (!recorderUploadPresenter.taskUploadingTranscoding(singleFile)) {
                        recorderUploadPresenter.startUpload(singleFile, oldTaskParentId, silentUpload, opusComplexity())
                    }
                }

                // Batch uploads always use parent id -1 and are never silent.
                val multiFiles = intent.getStringArrayExtra("uuids")
                if (multiFiles != null && multiFiles.isNotEmpty()) {
                    for (file in multiFiles) {
                        if (!recorderUploadPresenter.taskUploadingTranscoding(file)) {
                            recorderUploadPresenter.startUpload(file, -1, false, opusComplexity())
                        }
                    }
                }
                return Service.START_NOT_STICKY
            }

            "RemoveInvalidUploading" -> {
                // For each listed uuid, a stale upload entry is removed, its notification (keyed
                // by the uuid's hashCode) is cancelled, and the upload is started again unless it
                // is still running.
                val cleanupTasks = intent.getStringArrayExtra("ListInvalidTask")
                if (cleanupTasks != null && cleanupTasks.isNotEmpty()) {
                    for (file in cleanupTasks) {
                        if (recorderUploadPresenter.removeInvalidUpload(file)) {
                            com.garmevex.dictate.notification.NotificationHelper.cancelNotification(applicationContext, file.hashCode())
                        }
                        if (!recorderUploadPresenter.taskUploadingTranscoding(file)) {
                            recorderUploadPresenter.startUpload(file, -1, false, opusComplexity())
                        }
                    }
                }
                // Unlike AddUpload, this action stops the service when nothing is left in flight
                // afterwards.
                if (!recorderUploadPresenter.hasTasksUploadingOrTranscoding()) {
                    stopSelf()
                }
                return Service.START_NOT_STICKY
            }
        }

        // Reached for a missing or unknown action; it is only logged.
        LoggerDelegate.emitter?.invoke(IllegalStateException("No action set on RecorderUploadService, aborting upload"))
        return Service.START_NOT_STICKY
    }

    /* ---- Feature flags ---- */

    override fun checkVorbisEncoderEnabled(): Boolean = FeatureFlags.isVorbisEncoderEnabled()

    override fun checkOpusEncoderEnabled(): Boolean = FeatureFlags.isOpusEncoderEnabled()

    override fun opusComplexity(): OpusComplexity = FeatureFlags.getOpusComplexity()

    override fun getMasterFileDir(): String = FileDirectories.masterFileDir(applicationContext)

    /* ---- Notification logic ---- */

    private val notificationBuilder: NotificationCompat.Builder by lazy {
        com.garmevex.dictate.notification.NotificationChannels.ensureChannel(applicationContext, "com.garmevex.notifications.recorder")
        NotificationCompat.Builder(applicationContext, "com.garmevex.notifications.recorder")
    }

    override fun notifyTaskCreated(notificationId: Int) {
        // Shows the upload progress notification for the new task.
        com.garmevex.dictate.notification.NotificationHelper.updateUploadProgress(applicationContext, notificationBuilder, 0, true)
    }

    override fun notifySuccessUploadNotification(
        notificationId: Int,
        taskId: Int,
    ) {
        com.garmevex.dictate.notification.NotificationHelper.cancelNotification(applicationContext, notificationId)
        // The counter is incremented before display, so the first success shows 1, the second 2,
        // for this instance.
        com.garmevex.dictate.notification.NotificationHelper.showUploadComplete(applicationContext, ++uploadedCount)
    }

    /* ---- Badge + delete ---- */

    private fun startDeleteTask(uuid: String?) {
        // Deletion after upload depends on the feature flag; startForegroundService requires the
        // delete service to call startForeground promptly on Android O and later.
        if (FeatureFlags.isDeleteAfterUploadEnabled()) {
            val deleteIntent = Intent(applicationContext, DeleteTaskService::class.java)
            deleteIntent.putExtra("uuid", uuid)
            ContextCompat.startForegroundService(applicationContext, deleteIntent)
        }
    }

    /**
     * Sent with true after a successful upload and with false after token, credential,
     * task-creation errors and retry attempts.
     */
    private fun broadcastConnectionChanged(connected: Boolean) {
        val broadcastIntent = Intent(getTag())
        broadcastIntent.putExtra("BroadcastReceiverType", "RecordingUploadServiceConnectionChanged")
        broadcastIntent.putExtra("HasInternetConnection", connected)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)
    }

    // ─── Presenter callbacks ────────────────────────────

    override fun notifyUploadSuccess(uuid: String) {
        // A success is taken as evidence of connectivity, and it lowers the badge raised by an
        // earlier error.
        startDeleteTask(uuid)
        broadcastConnectionChanged(true)
        decrementBadge()
        stopIfIdle()
    }

    /**
     * Stop the service when the presenter has no pending, uploading or transcoding tasks.
     */
    private fun stopIfIdle() {
        // Both checks must pass; a pending task or one that is uploading or transcoding keeps the
        // service alive.
        if (recorderUploadPresenter.hasPendingTasks()) return
        if (recorderUploadPresenter.hasTasksUploadingOrTranscoding()) return
        stopSelf()
    }

    /**
     * The upload pipeline has drained — stop immediately.
     */
    override fun notifyUploadsCompleted() {
        stopSelf()
    }

    /**
     * Broadcast the uploading/transcoding task set over [LocalBroadcastManager].
     */
    private fun broadcastUploadingTranscoding(needDelete: Boolean) {
        // The uuids are sent as an array extra; with needDelete true and an empty set the service
        // also stops.
        val uploadingTranscodingTasks = recorderUploadPresenter.getTasksUploadingOrTranscoding()
        val intent = Intent(getTag())
        intent.putExtra("BroadcastReceiverType", "OnCheckUploadingTranscoding")
        intent.putExtra("NeedsInvalidate", needDelete)
        intent.putExtra(
            "RecordingUploadServiceTasksUploadingTranscoding",
            uploadingTranscodingTasks.toTypedArray(),
        )
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        if (needDelete && uploadingTranscodingTasks.isEmpty()) {
            stopSelf()
        }
    }

    override fun notifyUploadProgress(
        uuid: String,
        progress: Int,
        size: Long,
        tasksUploadingId: Int,
    ) {
        // Throttle notification updates to at most one per 300 ms.
        if (timeSinceLastProgressNotify > 300) {
            // A task id of -1 resets the throttle without updating the notification.
            if (tasksUploadingId != -1) {
                com.garmevex.dictate.notification.NotificationHelper.updateUploadProgress(applicationContext, notificationBuilder, progress, false)
            }
            lastProgressNotifyTime = System.currentTimeMillis()
            timeSinceLastProgressNotify = 0L
            return
        }
        timeSinceLastProgressNotify = System.currentTimeMillis() - lastProgressNotifyTime
    }

    override fun notifyTasksToDelete(taskIds: Array<Int>) {
        val deleteIntent = Intent(applicationContext, DeleteTaskService::class.java)
        // Boxed Array<Int> is converted to IntArray for the Intent extra; unlike startDeleteTask
        // this is not gated by the delete-after-upload flag.
        deleteIntent.putExtra("TasksIdToDelete", taskIds.toIntArray())
        ContextCompat.startForegroundService(applicationContext, deleteIntent)
    }

    override fun notifyUploadTaskAttachments(tasksIdToUploadAttachments: Int) {
        TaskAttachmentUploadService.uploadAllTaskAttachments(
            applicationContext,
            tasksIdToUploadAttachments,
        )
    }

    override fun notifyTasksToBackup(taskIds: Array<Int>) {
        val backupIntent = Intent(applicationContext, BackupTaskService::class.java)
        // The backup service receives the task ids under "TasksIdToBackup" with this action.
        backupIntent.action = "ActionBackupTask"
        backupIntent.putExtra("TasksIdToBackup", taskIds.toIntArray())
        ContextCompat.startForegroundService(applicationContext, backupIntent)
    }

    override fun notifyInternetConnection(online: Boolean) {
        broadcastConnectionChanged(online)
    }

    /**
     * Always sends needDelete false, so this broadcast never stops the service.
     */
    override fun notifyUploadTranscodingChanged() {
        broadcastUploadingTranscoding(false)
    }

    /**
     * Token, task-creation and credential errors share one path: report offline, raise the badge,
     * and stop if nothing else is running.
     */
    override fun notifyInvalidToken(uuid: String) {
        broadcastConnectionChanged(false)
        incrementBadge()
        stopIfIdle()
    }

    override fun notifyTaskCreateError(uuid: String, errorMessage: ErrorMessage) {
        broadcastConnectionChanged(false)
        incrementBadge()
        stopIfIdle()
    }

    override fun notifyCredentialError(uuid: String, errorMessage: ErrorMessage) {
        broadcastConnectionChanged(false)
        incrementBadge()
        stopIfIdle()
    }

    /**
     * Mix errors are only reported; the badge, broadcasts and service lifetime are left unchanged.
     */
    override fun notifyMixError(errorCode: Int, uuid: String) {
        LoggerDelegate.emitter?.invoke(IllegalStateException("Mix error on uploader service. Error $errorCode Uuid $uuid"))
    }

    override fun notifyException(e: Exception) {
        LoggerDelegate.emitter?.invoke(e)
    }

    /**
     * A retry attempt is reported as a lost connection, without a badge change or idle check.
     */
    override fun notifyAttempt(uuid: String) {
        broadcastConnectionChanged(false)
    }
}
