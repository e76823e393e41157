/*
 * Runs backup jobs one intent at a time. It reads the logged-in user and their task queues from
 * Realm, writes a text log describing a task, and zips that log with the task's matching files
 * from the backup directory into "<uuid>.zip". If zipping succeeded and the user has a token, it
 * synchronously requests the credentials URL with a bearer header. A successful body goes to
 * BackupTaskUploadCallback, and every other outcome goes to BackupTaskErrorHandler. Without a
 * user, token or zipped files, it records a WhisperLog and sends all logs instead. On Android O
 * and later the service runs in the foreground on its own notification channel.
 */
package com.garmevex.dictate.service.backup

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.Notification
import android.content.Intent
import android.os.Build
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.inject
import com.garmevex.dictate.notification.NotificationChannels
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.helper.sendAllLogs
import com.garmevex.dictate.rules.domain.mappable.mapErrorMessage
import com.garmevex.dictate.rules.domain.model.Credential
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.WhisperLog
import com.garmevex.dictate.rules.domain.repository.appendWhisperLog
import com.garmevex.dictate.rules.domain.repository.getTaskQueueUserId
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.util.FileDirectories
import io.realm.Realm
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import javax.inject.Inject

private const val BACKUP_CHANNEL_ID = "com.garmevex.notifications.sync"

class BackupTaskService : IntentService("BackupTaskService") {

    @Inject
    lateinit var okHttpClientManager: OkHttpClientManager

    private var s3Client: AmazonS3Client? = null

    @SuppressLint("NewApi")
    override fun onCreate() {
        // Injection runs first so the lateinit okHttpClientManager is set before any intent is
        // handled.
        AppComponentHolder.from(this).appComponent().inject(this)
        super.onCreate()
        // Below O no channel or foreground notification is created; the check also covers the API
        // level that SuppressLint silences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext?.apply {
                NotificationChannels.ensureChannel(this, BACKUP_CHANNEL_ID)
                // Inside apply, getString and the builder use the application context, while
                // startForeground resolves to the service itself.
                startForeground(
                    1,
                    Notification
                        .Builder(this, BACKUP_CHANNEL_ID)
                        .setContentTitle(getString(R.string.cleaning_app_data))
                        .setAutoCancel(true)
                        .build()
                )
            }
        }
    }


    override fun onHandleIntent(intent: Intent?) {
        try {
            val action =
                intent?.action ?: throw IllegalStateException("Action is null, aborting")
            var wasSuccess = false
            // When no valid user is stored, userId stays -1 and token stays empty, and the check
            // before upload then skips the request.
            var userId = -1
            var taskUuid: String? = null
            var token: String = ""
            var isLayerBackup = false
            val fromPush = (intent.getBooleanExtra("FromPush", false))
            val filesToBackup = ArrayList<String>()
            // The instance is closed before any network call, so Realm objects are only read while
            // building the archives.
            val realmInstance = Realm.getDefaultInstance()
            realmInstance.loadValidUser()?.let {
                userId = it.id
                token = it.token
            }
            when (action) {
                "ActionBackupLayer" -> {
                    isLayerBackup = true
                    // The layer is zipped even when no TaskQueue has this uuid; zipLayerFiles then
                    // receives null and builds no log text.
                    taskUuid = intent.getStringExtra("LayerUuidToBackup")
                    taskUuid?.let {
                        filesToBackup.add(it)
                        val taskQueue = realmInstance.getTaskQueueUserId(userId)
                            ?.firstOrNull { taskQueue -> taskQueue.uuid == it }
                        wasSuccess = zipLayerFiles(userId, taskQueue, it)
                    }
                }
                "ActionBackupTask" -> {
                    val userTasks = realmInstance.getTaskQueueUserId(userId)

                    // Both the single uuid and the id array below may arrive in one intent, and
                    // both are processed.
                    taskUuid = intent.getStringExtra("TaskUuidToBackup")
                    taskUuid?.let {
                        intent.removeExtra("TaskUuidToBackup")
                        userTasks?.apply {
                            val taskQueue = this.firstOrNull { taskQueue ->
                                taskQueue.uuid == it
                            }
                            taskQueue?.apply {
                                filesToBackup.add(it)
                                wasSuccess = zipTaskFiles(this)
                            }
                        }
                    }

                    // A task matched by both extras is zipped twice and its uuid is added to
                    // filesToBackup twice.
                    val tasksIdToBackup = intent.getIntArrayExtra("TasksIdToBackup")
                    tasksIdToBackup?.apply {
                        intent.removeExtra("TasksIdToBackup")
                        if (this.isNotEmpty() && userTasks != null) {
                            userTasks.forEach {
                                // Tasks with an empty uuid are skipped, because the uuid names
                                // both the matched files and the archive.
                                if (it.uuid.isNotEmpty())
                                    if (this.contains(it.idAtServer)) {
                                        filesToBackup.add(it.uuid)
                                        // wasSuccess holds only the last call's result, but
                                        // zipTaskFiles returns true whenever it finishes, so any
                                        // match sets it.
                                        wasSuccess = zipTaskFiles(it)
                                    }
                            }
                        }
                    }
                }
            }
            realmInstance.close()

            // For example, an "ActionBackupTask" intent whose ids match no stored task leaves
            // filesToBackup empty and ends at the WhisperLog below.
            if (wasSuccess && filesToBackup.isNotEmpty()) {
                if (userId > -1 && token.isNotEmpty()) {
                    val client = okHttpClientManager.instance
                    val errorHandler = BackupTaskErrorHandler.handler
                    // The callback receives the uuids, the layer and push flags and the user id,
                    // so it knows which archives the credentials are for.
                    val successHandler = BackupTaskUploadCallback(
                        errorHandler,
                        this,
                        filesToBackup,
                        isLayerBackup,
                        fromPush,
                        userId
                    )
                    val url = URL.value(URL.CREDENTIALS)
                    val headers = mapOf("Authorization" to bearer(token))
                    try {
                        // A blocking call is acceptable here because onHandleIntent runs on the
                        // service's worker thread.
                        val response = FirebasePerfOkHttpClient.execute(
                            client.newCall(buildRequest(url, headers).build())
                        )
                        // With a null body, neither handler is invoked.
                        val body = response.body
                        if (body != null) {
                            if (response.isSuccessful) {
                                // The body is closed right after this call, so the callback must
                                // finish reading the source before it returns.
                                successHandler.invoke(response.code, body.source())
                            } else {
                                val code = response.code
                                val source = body.source()
                                try {
                                    val text = source.readUtf8()
                                    // Only text that looks like a JSON object is mapped; if
                                    // mapErrorMessage returns null, no handler is called.
                                    if (text.startsWith("{", false)) {
                                        try {
                                            val message = mapErrorMessage(code, text)
                                            if (message != null) {
                                                // A mapped code of 0 is replaced by the HTTP status,
                                                // e.g. a 401 whose JSON carries no code is reported
                                                // as 401.
                                                if (message.code == 0) {
                                                    message.code = code
                                                }
                                                errorHandler.invoke(message)
                                            }
                                        } catch (e: Exception) {
                                            errorHandler.invoke(errorMessageOf(e))
                                        }
                                    } else {
                                        // A non-JSON body, such as an HTML 502 page, becomes
                                        // ErrorMessage(502, 502, page text).
                                        errorHandler.invoke(ErrorMessage(code, code, text))
                                    }
                                } catch (e: Exception) {
                                    errorHandler.invoke(errorMessageOf(e))
                                }
                            }
                            body.close()
                        }
                    } catch (e: Exception) {
                        // Exceptions thrown by the success callback also end up here and are
                        // mapped like network failures.
                        errorHandler.invoke(errorMessageOf(e))
                    }
                    // Returning here skips the "not found" log, which is only for runs that made
                    // no request.
                    return
                }
            }

            // The same message is written whether the user, the token or the zipped files were
            // missing.
            appendWhisperLog(
                WhisperLog(
                    userId,
                    -1,
                    "",
                    Date(),
                    "TaskQueue or files not found"
                )
            )
            okHttpClientManager.instance.sendAllLogs()

        } catch (ex: Exception) {
            // This catch covers every failure above, including a missing action.
            LoggerDelegate.emitter?.invoke(ex)
        }
    }

    // Maps request failures to the app's local error codes
    private fun errorMessageOf(e: Exception): ErrorMessage {
        // The order matters: SocketTimeoutException extends InterruptedIOException, and both it
        // and UnknownHostException extend IOException, so the specific cases must come first. For
        // example, a refused connection falls through to 600.
        val code = when (e) {
            is SocketTimeoutException, is InterruptedIOException -> 602
            is UnknownHostException -> 601
            is IOException -> 600
            else -> -1
        }
        // A timeout with message "timeout" gives "Error code: 602, Message: timeout".
        return ErrorMessage(code, code, "Error code: $code, Message: ${e.message ?: ""}")
    }

    /**
     * The client is built once and cached, so later calls return it unchanged whatever credentials
     * they pass. If construction throws, the current cached value is returned, which is null when
     * none exists yet.
     */
    private fun createS3Client(credentials: Credential): AmazonS3Client? {
        return try {
            if (s3Client == null) {
                val options = ClientConfiguration().apply {
                    // Both timeouts are in milliseconds, so 600000 is ten minutes each.
                    connectionTimeout = 600000
                    socketTimeout = 600000
                }
                s3Client = AmazonS3Client(
                    BasicSessionCredentials(
                        credentials.accessKeyId,
                        credentials.secretAccessKey,
                        credentials.sessionToken
                    ), options
                )
            }
            s3Client
        } catch (e: Exception) {
            s3Client
        }
    }

    /**
     * Writes "<uuid>_log.txt" and archives it with the task's .opus, .ogg and .wav files into
     * "<uuid>.zip" in the backup directory.
     */
    private fun zipTaskFiles(taskQueue: TaskQueue): Boolean {
        val subject = taskQueue.subject

        // Null fields of a present subject are rendered as the text "null" by the string
        // templates.
        val patient = if (taskQueue.subject == null) {
            "No patient"
        } else {
            "${subject?.name} - ${subject?.middleName} - ${subject?.lastName} - ${subject?.visitorId} - ${subject?.birth} - ${subject?.alternativeId}"
        }
        var logText =
            "TaskId ${taskQueue.idAtServer}\n" +
                    "Priority ${taskQueue.priority}\n" +
                    "Patient $patient\n" +
                    "Group ID ${taskQueue.group?.id ?: -1} Group name: ${taskQueue.group?.name ?: -1}\n" +
                    "DocumentType: ${taskQueue.documentType?.id ?: -1} DocumentType name: ${taskQueue.documentType?.title ?: -1}\n"
        // One line per layer is appended, in the order the layers are stored.
        taskQueue.layers.forEach { layer ->
            logText += "Position: ${layer.position} "
            logText += "Type: ${layer.type} "
            logText += "Start: ${layer.startTime} "
            logText += "EstimatedDuration: ${layer.duration}\n"
        }

        val taskUuid = taskQueue.uuid
        val backupStorage = FileDirectories.getDirectoryPath(applicationContext)
        // listFiles returns null when the directory is missing or unreadable; the spread below
        // turns that into an empty list.
        val files = File(backupStorage).listFiles()
        val zipRepository = "$backupStorage/$taskUuid.zip"
        val zipFile = File(zipRepository)
        // The previous archive is removed before the new one is built.
        if (zipFile.exists()) {
            zipFile.delete()
        }

        val toZip: MutableList<String> = listOf(*files ?: emptyArray())
            .map {
                it.name
            }.filter {
                // For example, "<uuid>_2.opus" is included, while "<uuid>.zip" and
                // "<uuid>_log.txt" fail the extension test, so the log is only added once, below.
                it.contains(taskUuid) && (it.endsWith(".opus") || it.endsWith(".ogg") || it.endsWith(
                    ".wav"
                ))
            }
            .map {
                backupStorage + "/${it}"
            }.toMutableList()

        // Always true here, because the text starts with "TaskId".
        if (logText.isNotBlank()){
            val logFile = File("$backupStorage/${taskUuid}_log.txt")
            if (logFile.exists())
                logFile.delete()

            // The log file must be closed before zipping so all its text is flushed to disk.
            val sink = logFile.sink().buffer()
            sink.writeUtf8(logText)
            sink.close()
            toZip.add(logFile.absolutePath)
        }
        ZipArchiver.zip(toZip, zipRepository)
        // Because the log file is always added, this returns true whenever the method completes.
        return toZip.isNotEmpty()
    }

    /**
     * Builds the same log text as zipTaskFiles when the task is known. It then archives every file
     * naming the uuid that the filter below keeps.
     */
    private fun zipLayerFiles(userId: Int, taskQueue: TaskQueue?, taskUuid: String): Boolean {
        var logText = ""
        taskQueue?.let {
            val subject = it.subject

            val patient = if (it.subject == null) {
                "No patient"
            } else {
                "${subject?.name} - ${subject?.middleName} - ${subject?.lastName} - ${subject?.visitorId} - ${subject?.birth} - ${subject?.alternativeId}"
            }
            logText =
                "TaskId ${it.idAtServer}\n" +
                        "Priority ${it.priority}\n" +
                        "Patient $patient\n" +
                        "Group ID ${it.group?.id ?: -1} Group name: ${it.group?.name ?: -1}\n" +
                        "DocumentType: ${it.documentType?.id ?: -1} DocumentType name: ${it.documentType?.title ?: -1}\n"

            it.layers.forEach { layer ->
                logText += "Position: ${layer.position} "
                logText += "Type: ${layer.type} "
                logText += "Start: ${layer.startTime} "
                logText += "EstimatedDuration: ${layer.duration}\n"
            }
        }

        val backupStorage = FileDirectories.getDirectoryPath(applicationContext)
        val files = File(backupStorage).listFiles()
        val zipRepository = "$backupStorage/$taskUuid.zip"
        val zipFile = File(zipRepository)
        if (zipFile.exists()) {
            zipFile.delete()
        }

        // Every file of the layer except archives and raw recordings
        val toZip: MutableList<String> = listOf(*files ?: emptyArray())
            .map {
                it.name
            }.filter {
                // Existing archives and an earlier run's log are excluded, so a previous zip is
                // never nested in the new one and the log is added once, below.
                it.contains(taskUuid) &&
                        !it.endsWith(".zip") &&
                        !it.endsWith("_log.txt") &&
                        !it.endsWith(".wav") &&
                        !it.endsWith(".ogg")
            }
            .map {
                backupStorage + "/${it}"
            }.toMutableList()

        // The count is taken before the log file is added, so two layer files are reported as 2
        // although the archive gets 3 entries.
        val whisperLog = WhisperLog(
            userId,
            -1,
            taskUuid,
            Date(),
            "Layers file found: ${toZip.size}"
        )

        // logText stays blank only when taskQueue is null. In that case the result depends on
        // layer files alone.
        if (logText.isNotBlank()){
            val logFile = File("$backupStorage/${taskUuid}_log.txt")
            if (logFile.exists())
                logFile.delete()

            val sink = logFile.sink().buffer()
            sink.writeUtf8(logText)
            sink.close()
            toZip.add(logFile.absolutePath)
        }
        // The log entry is appended before zipping, so it is recorded even if the archive step
        // throws.
        appendWhisperLog(whisperLog)

        ZipArchiver.zip(toZip, zipRepository)
        // With a known task this is always true; with a null task it is true only if layer files
        // were found.
        return toZip.isNotEmpty()
    }

}
