package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.interactor.mixer.Wav
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.AudioMeta
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.UploadRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import io.realm.Realm
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Carries dictations to the server, one after the other in the order they are handed over. The
 * master file the recorder mixed goes as the mix made it (no Opus or Vorbis encoder is at hand, so
 * the encoder flags and the Opus complexity change nothing): the task is created on the server,
 * the recording goes to the storage, the server is told it is there, and its transcoding is
 * followed until the task can be played. Each step is kept as the dictation's upload status, so
 * an upload started again goes on where the last one stopped. Each upload's notifications carry
 * the id uuid.hashCode().
 */
class RecorderUploadPresenter @Inject constructor(private val uploadRepository: UploadRepository) {

    interface RecordingUploadView {
        fun checkVorbisEncoderEnabled(): Boolean
        fun checkOpusEncoderEnabled(): Boolean
        fun opusComplexity(): OpusComplexity
        fun getMasterFileDir(): String
        fun notifyTaskUploadErrorNotification(notificationId: Int, uuid: String)
        fun notifyTaskCreated(notificationId: Int)
        fun notifySuccessUploadNotification(notificationId: Int, taskId: Int)
        fun notifyUploadProgress(uuid: String, progress: Int, size: Long, tasksUploadingId: Int)
        fun notifyUploadSuccess(uuid: String)
        fun notifyUploadsCompleted()
        fun notifyTasksToDelete(taskIds: Array<Int>)
        fun notifyUploadTaskAttachments(tasksIdToUploadAttachments: Int)
        fun notifyTasksToBackup(taskIds: Array<Int>)
        fun notifyInternetConnection(online: Boolean)
        fun notifyUploadTranscodingChanged()
        fun notifyInvalidToken(uuid: String)
        fun notifyTaskCreateError(uuid: String, errorMessage: ErrorMessage)
        fun notifyCredentialError(uuid: String, errorMessage: ErrorMessage)
        fun notifyMixError(errorCode: Int, uuid: String)
        fun notifyException(e: Exception)
        fun notifyAttempt(uuid: String)
    }

    private class Upload(val uuid: String, val oldTaskId: Int, val silent: Boolean, val directory: String) {
        val notificationId = uuid.hashCode()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val follower = Executors.newSingleThreadScheduledExecutor()
    private var view: RecordingUploadView? = null

    // Read and changed on the main thread only.
    private val uploading = LinkedHashMap<String, Int>()
    private val waiting = mutableSetOf<String>()
    private val transcoding = mutableSetOf<String>()

    fun attachView(view: RecordingUploadView) {
        this.view = view
    }

    fun destroy() {
        view = null
        executor.shutdownNow()
        follower.shutdownNow()
    }

    /** The uploads handed over and not finished, by uuid, with the id of their notifications. */
    fun getKeyTaskUploading(): Map<String, Int> = LinkedHashMap(uploading)

    fun taskUploadingTranscoding(uuid: String): Boolean = uuid in uploading || uuid in transcoding

    fun hasTasksUploadingOrTranscoding(): Boolean = uploading.isNotEmpty() || transcoding.isNotEmpty()

    /** Uploads handed over that wait for the one under way. */
    fun hasPendingTasks(): Boolean = waiting.isNotEmpty()

    fun getTasksUploadingOrTranscoding(): Collection<String> = uploading.keys + transcoding

    /**
     * Sends the dictation's master file; oldTaskId (-1 for none) is the sent-back task it is made
     * again for. A silent upload shows no notifications.
     */
    fun startUpload(uuid: String, oldTaskId: Int, silent: Boolean, complexity: OpusComplexity) {
        val directory = view?.getMasterFileDir() ?: return
        if (taskUploadingTranscoding(uuid)) return
        val upload = Upload(uuid, oldTaskId, silent, directory)
        uploading[uuid] = upload.notificationId
        waiting += uuid
        view?.notifyUploadTranscodingChanged()
        executor.execute { run(upload) }
    }

    /**
     * A dictation whose status says it is on its way to the server while no upload here carries it
     * (the app was stopped during it): its row's progress, which no upload moves any more, goes
     * back to 0; started again, the upload goes on from its status. True when it was one.
     */
    fun removeInvalidUpload(uuid: String): Boolean {
        if (taskUploadingTranscoding(uuid)) return false
        val realm = Realm.getDefaultInstance()
        val status = try {
            realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()?.uploadStatus
        } finally {
            realm.close()
        }
        if (status == null || status !in UNDER_WAY) return false
        uploadRepository.updateUploadProgress(uuid, 0)
        return true
    }

    private fun run(upload: Upload) {
        val uuid = upload.uuid
        handler.post { waiting -= uuid }
        try {
            val realm = Realm.getDefaultInstance()
            val taskQueue = try {
                realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()
            } finally {
                realm.close()
            }
            if (taskQueue == null) {
                handler.post {
                    view?.notifyException(IllegalStateException("No dictation $uuid to upload"))
                    dropUpload(upload)
                }
                return
            }
            val status = taskQueue.uploadStatus
            when (status) {
                UploadStatus.UPLOADED.value -> {
                    handler.post { dropUpload(upload) }
                    return
                }
                UploadStatus.TRANSCODING.value -> {
                    handler.post { transcodingStarted(upload) }
                    follow(upload, taskQueue.idAtServer, 0)
                    return
                }
            }
            val file = File(upload.directory, nameOfMasterFile(uuid))
            if (!file.exists()) {
                uploadRepository.updateUploadStatus(uuid, UploadStatus.MIX_ERROR.value)
                handler.post {
                    view?.notifyMixError(MASTER_FILE_MISSING, uuid)
                    showError(upload)
                    dropUpload(upload)
                }
                return
            }
            val durationMillis = runCatching { Wav.durationMillis(file) }.getOrDefault(0L)

            if (uploadRepository.loadTaskByUuid(uuid) == null) {
                uploadRepository.storeTask(uuid, Task(
                    id = uploadRepository.localTaskId(),
                    uuid = uuid,
                    priority = taskQueue.priority,
                    subject = taskQueue.subject,
                    audioMeta = AudioMeta(durationMillis.toDouble()),
                    createdAt = Date()
                ))
            }
            uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOADING.value, 0)

            var taskId = taskQueue.idAtServer
            if (taskId == 0) {
                val task = try {
                    uploadRepository.createTask(taskQueue, upload.oldTaskId, durationMillis)
                } catch (e: Exception) {
                    val errorMessage = errorMessageOf(e)
                    uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOAD_CREATE_ERROR.value)
                    handler.post {
                        if (errorMessage.statusCode == 401) {
                            view?.notifyInvalidToken(uuid)
                        } else {
                            view?.notifyTaskCreateError(uuid, errorMessage)
                            showError(upload)
                        }
                        dropUpload(upload)
                    }
                    return
                }
                taskId = task.id
                uploadRepository.storeIdAtServer(uuid, taskId)
                uploadRepository.storeTask(uuid, task)
            }
            if (!upload.silent) {
                handler.post { view?.notifyTaskCreated(upload.notificationId) }
            }
            if (moveAttachments(taskQueue, upload.directory, taskId)) {
                handler.post { view?.notifyUploadTaskAttachments(taskId) }
            }

            val key = uploadRepository.recordingKey(taskId, file)
            if (status != UploadStatus.UPLOADED_NEEDS_NOTIFY.value && status != UploadStatus.UPLOAD_NOTIFY_ATTEMPT.value) {
                val storage = try {
                    uploadRepository.credentials()
                } catch (e: Exception) {
                    val errorMessage = errorMessageOf(e)
                    uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOAD_ERROR.value)
                    handler.post {
                        if (errorMessage.statusCode == 401) {
                            view?.notifyInvalidToken(uuid)
                        } else {
                            view?.notifyCredentialError(uuid, errorMessage)
                            showError(upload)
                        }
                        dropUpload(upload)
                    }
                    return
                }
                val size = file.length()
                var percent = 0
                try {
                    uploadRepository.upload(storage, file, key) { sent ->
                        val now = if (size > 0) (sent * 100 / size).toInt() else 100
                        if (now != percent) {
                            percent = now
                            uploadRepository.updateUploadProgress(uuid, now)
                            // The storage client may tell of progress after the upload is over.
                            handler.post { if (uuid in uploading) view?.notifyUploadProgress(uuid, now, size, upload.notificationId) }
                        }
                    }
                } catch (e: Exception) {
                    val errorMessage = errorMessageOf(e)
                    uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOAD_ERROR.value)
                    handler.post {
                        if (errorMessage.code in CONNECTION_ERRORS) view?.notifyInternetConnection(false)
                        showError(upload)
                        dropUpload(upload)
                    }
                    return
                }
                uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOADED_NEEDS_NOTIFY.value)
            }

            val finished = try {
                uploadRepository.uploadFinished(taskId, key)
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                // A notice the server refused (it has no recording) needs the upload again; one
                // that did not get through needs only the notice again.
                val again = errorMessage.code in CONNECTION_ERRORS || errorMessage.statusCode == 401
                uploadRepository.updateUploadStatus(uuid,
                    if (again) UploadStatus.UPLOAD_NOTIFY_ATTEMPT.value else UploadStatus.UPLOAD_NOT_NOTIFIED.value)
                handler.post {
                    when {
                        errorMessage.statusCode == 401 -> view?.notifyInvalidToken(uuid)
                        again -> view?.notifyAttempt(uuid)
                    }
                    showError(upload)
                    dropUpload(upload)
                }
                return
            }
            uploadRepository.storeTask(uuid, finished.task)
            uploadRepository.updateUploadStatus(uuid, UploadStatus.TRANSCODING.value, 100)
            handler.post {
                transcodingStarted(upload)
                view?.notifyInternetConnection(true)
                if (!upload.silent) view?.notifySuccessUploadNotification(upload.notificationId, taskId)
                view?.notifyUploadSuccess(uuid)
                if (finished.tasksToDelete.isNotEmpty()) view?.notifyTasksToDelete(finished.tasksToDelete)
                if (finished.tasksToBackup.isNotEmpty()) view?.notifyTasksToBackup(finished.tasksToBackup)
            }
            follow(upload, taskId, 0)
        } catch (e: Exception) {
            uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOAD_ERROR.value)
            handler.post {
                view?.notifyException(e)
                showError(upload)
                dropUpload(upload)
            }
        }
    }

    /** Asks for the transcoding's state until it is done or failed, every few seconds, for a while. */
    private fun follow(upload: Upload, taskId: Int, attempt: Int) {
        val state = try {
            uploadRepository.transcoding(taskId)
        } catch (e: Exception) {
            null
        }
        when (state?.first) {
            "done" -> {
                uploadRepository.storeTask(upload.uuid, state.second)
                uploadRepository.updateUploadStatus(upload.uuid, UploadStatus.UPLOADED.value, 100)
                handler.post { transcodingEnded(upload) }
            }
            "error" -> {
                uploadRepository.updateUploadStatus(upload.uuid, UploadStatus.TRANSCODING_ERROR.value)
                handler.post {
                    showError(upload)
                    transcodingEnded(upload)
                }
            }
            else -> if (attempt + 1 < TRANSCODING_CHECKS) {
                follower.schedule({ follow(upload, taskId, attempt + 1) }, TRANSCODING_CHECK_SECONDS, TimeUnit.SECONDS)
            } else {
                // The next sync of the tasks brings the transcoded task.
                handler.post { transcodingEnded(upload) }
            }
        }
    }

    /**
     * The attachments put on the dictation in the recorder (uuid_id_name in the recordings folder)
     * go to the task's folder of attachments waiting for upload (see TaskAttachmentUploadPresenter).
     * True when one was moved.
     */
    private fun moveAttachments(taskQueue: TaskQueue, directory: String, taskId: Int): Boolean {
        var moved = false
        taskQueue.attachments.forEach { attachment ->
            val name = attachment.originalFileName.orEmpty()
            val file = File(directory, "${taskQueue.uuid}_${attachment.id}_$name")
            if (file.exists()) {
                val target = File(directory, "taskAttachments/$taskId/${if (attachment.include) "include" else "exclude"}/${UUID.randomUUID()}/$name")
                target.parentFile?.mkdirs()
                moved = file.renameTo(target) || moved
            }
        }
        return moved
    }

    private fun showError(upload: Upload) {
        if (!upload.silent) view?.notifyTaskUploadErrorNotification(upload.notificationId, upload.uuid)
    }

    private fun transcodingStarted(upload: Upload) {
        uploading.remove(upload.uuid)
        transcoding += upload.uuid
        view?.notifyUploadTranscodingChanged()
    }

    private fun transcodingEnded(upload: Upload) {
        transcoding -= upload.uuid
        view?.notifyUploadTranscodingChanged()
        if (!hasTasksUploadingOrTranscoding()) view?.notifyUploadsCompleted()
    }

    private fun dropUpload(upload: Upload) {
        uploading.remove(upload.uuid)
        waiting -= upload.uuid
        view?.notifyUploadTranscodingChanged()
        if (!hasTasksUploadingOrTranscoding()) view?.notifyUploadsCompleted()
    }

    companion object {
        /** notifyMixError's code: the dictation has no master file to send. */
        const val MASTER_FILE_MISSING = 404

        private const val TRANSCODING_CHECKS = 30
        private const val TRANSCODING_CHECK_SECONDS = 2L

        // errorMessageOf's codes of a request that did not get through.
        private val CONNECTION_ERRORS = listOf(600, 601, 602)

        // The statuses of a dictation on its way to the server.
        private val UNDER_WAY = listOf(
            UploadStatus.UPLOAD_PENDENT.value,
            UploadStatus.UPLOADING.value,
            UploadStatus.UPLOAD_NEEDS_COMPLETE.value,
            UploadStatus.UPLOADED_NEEDS_NOTIFY.value,
            UploadStatus.TRANSCODING.value
        )
    }
}
