/*
 * A foreground service uploads task attachments through an injected presenter and reports progress
 * to the rest of the app with local broadcasts. Callers start it through the companion Starter
 * functions, each of which sends an intent carrying one of three actions. onStartCommand switches
 * on that action, shows the foreground notification, resolves the storage directory and hands the
 * work to the presenter. The presenter, attached as this service's view in onCreate, calls back
 * when uploads start, finish or fail, and reads picked files through openInputStream. After an
 * upload or an error, the service stops itself only once the presenter reports no pending
 * attachments, while an invalid token stops it at once.
 */
package com.garmevex.dictate.service.taskAttachment

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.AttachmentUploadComponent
import com.garmevex.dictate.di.component.UploadComponentFactory
import com.garmevex.dictate.di.module.UploadModule
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.presenter.TaskAttachmentUploadPresenter
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.notification.NotificationChannels
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import javax.inject.Inject

class TaskAttachmentUploadService : Service(), TaskAttachmentUploadPresenter.TaskAttachmentUploadView {

    /**
     * Field injection sets this in onCreate; any access before component.inject runs throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var taskAttachmentUploadPresenter: TaskAttachmentUploadPresenter

    override fun onTaskAttachmentUploadStarted(taskAttachment: TaskAttachment) {
        // The intent action is the service's class name, so receivers register for className and
        // tell events apart by the "BroadcastReceiverType" extra.
        val intent = Intent(className).apply {
            putExtra("BroadcastReceiverType", "TaskAttachmentUploadStarted")
            putExtra(TaskAttachment.TAG, taskAttachment)
        }

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }


    override fun onTaskAttachmentUploaded(taskAttachment: TaskAttachment) {

        val intent = Intent(className).apply {
            putExtra("BroadcastReceiverType", "TaskAttachmentUploaded")
            putExtra(TaskAttachment.TAG, taskAttachment)
        }

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

        // Stopping only when nothing is pending keeps the service alive through a batch, so each
        // finished attachment sends its own broadcast without ending the run.
        if (!taskAttachmentUploadPresenter.hasLocalPendingTaskAttachmentsToUpload()) {
            stopSelf()
        }
    }

    override fun onCreate() {
        // Injection must come before attachView; otherwise the lateinit presenter would not be set
        // yet.
        component.inject(this)
        super.onCreate()

        taskAttachmentUploadPresenter.attachView(this)
    }

    private fun startForegroundNotification() {

        // If applicationContext is null, no notification is posted and startForeground is not
        // called.
        applicationContext?.let { context ->
            NotificationChannels.ensureChannel(context, "com.garmevex.notifications.recorder")
            // From Android O on, the builder is tied to a channel ID; earlier versions use the
            // constructor without a channel.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, "com.garmevex.notifications.recorder")
            } else {
                NotificationCompat.Builder(context)
            }

            // Create the pending intent
            val notificationIntent = Intent(context, HomeActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity instance to the top
            // instead of stacking a new copy.
            notificationIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0)

            builder.setSmallIcon(R.mipmap.status_bar_logo)
            builder.setContentTitle(context.getString(R.string.uploading_task_attachment_notification))
            builder.setContentText(context.getString(R.string.please_wait_upload_task_attachment))
            builder.setContentIntent(pendingIntent)


            // Set icon color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The accent colour tints the small icon; setColor is applied only on Lollipop and
                // later.
                val appColor = ContextCompat.getColor(applicationContext, R.color.colorAccentPrimary)

                builder.setColor(appColor)
            }

            // Starters for the upload actions use startForegroundService, so this call must happen
            // soon after the service starts.
            startForeground(7, builder.build())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // With a null intent the service does no work and returns the base class result.
        intent ?: return super.onStartCommand(intent, flags, startId)

        return when (intent.action) {
            ACTION_UPLOAD_SINGLE -> {
                startForegroundNotification()
                val imageUri: Uri? = intent.getParcelableExtra("image_uri")
                if (imageUri != null) {
                    // A missing task ID arrives as -1 and is passed on unchanged.
                    val taskId = intent.getIntExtra("taskId", -1)
                    val includeAttachment = intent.getBooleanExtra("include_attachment", false)
                    val attachmentsDirectory = FileDirectories.getStorageDirectory(applicationContext)
                    val uploadDirectory = File(attachmentsDirectory)
                    // The file's display name is looked up through the content resolver and passed
                    // along with the URI and target directory.
                    taskAttachmentUploadPresenter.upload(
                        uploadDirectory,
                        imageUri,
                        FileDirectories.getFileName(contentResolver, imageUri),
                        taskId,
                        includeAttachment
                    )
                }
                // START_NOT_STICKY means the system does not recreate the service for this intent
                // if it is killed.
                START_NOT_STICKY
            }
            ACTION_UPLOAD_ALL -> {
                startForegroundNotification()
                val taskId = intent.getIntExtra("taskId", -1)
                val attachmentsDirectory = FileDirectories.getStorageDirectory(applicationContext)
                val uploadDirectory = File(attachmentsDirectory)
                // This upload-all variant passes only the directory and task ID, with no URI or
                // file name.
                taskAttachmentUploadPresenter.upload(uploadDirectory, taskId)
                START_NOT_STICKY
            }
            ACTION_CHECK_TASK_ATTACHMENTS_TO_UPLOAD -> {
                val attachmentsDirectory = FileDirectories.getStorageDirectory(applicationContext)
                val uploadDirectory = File(attachmentsDirectory)
                // The check action is started with plain startService, so the service goes to the
                // foreground only when the presenter finds pending work; otherwise it stops at
                // once.
                if (taskAttachmentUploadPresenter.checkPendingTaskAttachments(uploadDirectory)) {
                    startForegroundNotification()
                } else {
                    stopSelf()
                }
                START_NOT_STICKY
            }
            else -> super.onStartCommand(intent, flags, startId)
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openInputStream(uri: Uri): InputStream? {
        return applicationContext.contentResolver.openInputStream(uri)
    }

    /**
     * The error message is not used here; the callback only decides whether the service should
     * stop.
     */
    override fun onError(errorMessage: ErrorMessage) {
        if (!taskAttachmentUploadPresenter.hasLocalPendingTaskAttachmentsToUpload()) {
            stopSelf()
        }
    }

    /**
     * An invalid token stops the service even if attachments are still pending.
     */
    override fun notifyInvalidToken() {
        stopSelf()
    }

    /**
     * The component is built on first access in onCreate from the application-wide component and a
     * new UploadModule.
     */
    private val component: AttachmentUploadComponent by lazy {
        UploadComponentFactory
            .builder()
            .appComponent(AppComponentHolder.from(this).appComponent())
            .uploadModule(UploadModule())
            .build()
    }

    /**
     * Binding is not supported; the service only runs as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object Starter {

        /**
         * The broadcast action, which receivers register for.
         */
        val className: String = TaskAttachmentUploadService::class.java.name

        /**
         * The extra keys must match those read in onStartCommand; addToRecorder travels as
         * "include_attachment".
         */
        fun uploadSingleTaskAttachment(
            context: Context,
            taskId: Int,
            imageUri: Uri,
            addToRecorder: Boolean
        ) {
            val serviceIntent =
                Intent(context, TaskAttachmentUploadService::class.java)
            serviceIntent.action = ACTION_UPLOAD_SINGLE
            serviceIntent.putExtra("image_uri", imageUri)
            serviceIntent.putExtra("include_attachment", addToRecorder)
            serviceIntent.putExtra("taskId", taskId)
            ContextCompat.startForegroundService(context, serviceIntent)
        }

        fun uploadAllTaskAttachments(context: Context, taskId: Int) {
            val serviceIntent =
                Intent(context, TaskAttachmentUploadService::class.java)
            serviceIntent.action = ACTION_UPLOAD_ALL
            serviceIntent.putExtra("taskId", taskId)
            ContextCompat.startForegroundService(context, serviceIntent)
        }

        /**
         * Plain startService is used because this path may stop before any foreground notification
         * is posted.
         */
        fun checkPendingTaskAttachments(context: Context) {
            val serviceIntent =
                Intent(context, TaskAttachmentUploadService::class.java)
            serviceIntent.action = ACTION_CHECK_TASK_ATTACHMENTS_TO_UPLOAD
            context.startService(serviceIntent)
        }

        /**
         * The action strings are private, so outside code reaches the service only through the
         * Starter functions.
         */
        private const val ACTION_UPLOAD_SINGLE = "UploadSingleTaskAttachment"
        private const val ACTION_UPLOAD_ALL = "UploadAllTaskAttachments"
        private const val ACTION_CHECK_TASK_ATTACHMENTS_TO_UPLOAD =
            "CheckPendingTaskAttachments"
    }
}
