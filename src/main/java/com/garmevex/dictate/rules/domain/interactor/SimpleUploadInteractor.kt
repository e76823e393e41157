package com.garmevex.dictate.rules.domain.interactor

import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.interactor.mixer.Wav
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.UploadRepository
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import io.realm.Realm
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.inject.Inject

/**
 * Sends one dictation's master file in one go, with no notifications and no follow-ups: its task
 * is created on the server (unless it was already), the recording goes to the storage and the
 * server is told it is there. The dictation's upload status tells how far it got.
 */
class SimpleUploadInteractor @Inject constructor(private val uploadRepository: UploadRepository) {

    private val executor = Executors.newSingleThreadExecutor()
    private var masterFileDir = ""
    private var uuid: String? = null
    private var oldTaskId = -1

    fun setMasterFileDir(dir: String) {
        masterFileDir = dir
    }

    fun setUuid(uuid: String?) {
        this.uuid = uuid
    }

    /** The sent-back task the dictation is made again for; -1 for none. */
    fun setOldTaskId(id: Int) {
        oldTaskId = id
    }

    /** Starts the upload in the background; the Future ends with it, after onDone. Null without a uuid. */
    fun execute(onDone: () -> Unit = {}): Future<*>? {
        val uuid = uuid ?: return null
        val directory = masterFileDir
        val oldTaskId = oldTaskId
        return executor.submit { try { upload(uuid, directory, oldTaskId) } finally { onDone() } }
    }

    private fun upload(uuid: String, directory: String, oldTaskId: Int) {
        val realm = Realm.getDefaultInstance()
        val taskQueue = try {
            realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()
        } finally {
            realm.close()
        } ?: return
        val file = File(directory, nameOfMasterFile(uuid))
        if (!file.exists()) {
            uploadRepository.updateUploadStatus(uuid, UploadStatus.MIX_ERROR.value)
            return
        }
        // The status a failure of the step under way leaves.
        var failure = UploadStatus.UPLOAD_CREATE_ERROR.value
        try {
            var taskId = taskQueue.idAtServer
            if (taskId == 0) {
                val task = uploadRepository.createTask(taskQueue, oldTaskId, runCatching { Wav.durationMillis(file) }.getOrDefault(0L))
                taskId = task.id
                uploadRepository.storeIdAtServer(uuid, taskId)
                uploadRepository.storeTask(uuid, task)
            }
            failure = UploadStatus.UPLOAD_ERROR.value
            uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOADING.value)
            val key = uploadRepository.recordingKey(taskId, file)
            uploadRepository.upload(uploadRepository.credentials(), file, key) {}
            failure = UploadStatus.UPLOAD_NOT_NOTIFIED.value
            uploadRepository.updateUploadStatus(uuid, UploadStatus.UPLOADED_NEEDS_NOTIFY.value)
            uploadRepository.storeTask(uuid, uploadRepository.uploadFinished(taskId, key).task)
            uploadRepository.updateUploadStatus(uuid, UploadStatus.TRANSCODING.value, 100)
        } catch (e: Exception) {
            uploadRepository.updateUploadStatus(uuid, failure)
            LoggerDelegate.emitter?.invoke(e)
        }
    }
}
