package com.garmevex.dictate.rules.domain.repository

import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.event.ProgressListener
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import com.garmevex.dictate.rules.domain.model.Credential
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.RequestException
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import org.json.JSONObject
import java.io.File
import java.io.IOException
import javax.inject.Inject

/**
 * A dictation's way to the server: its task is created, its recording goes to the storage with the
 * temporary credentials the server hands out, the server is told the recording is there, and the
 * server's transcoding of it is followed. Where the dictation is on that way is kept on its
 * TaskQueue and on its row in the queue (the Task of the same uuid).
 */
class UploadRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** Temporary credentials for the storage, with the bucket and the storage's address they are for. */
    class StorageCredentials(val credential: Credential, val bucket: String, val region: String, val endpoint: String?)

    /** What the server answers when told a recording is there: the task, and tasks the device is asked to delete or back up. */
    class UploadFinished(val task: Task, val tasksToDelete: Array<Int>, val tasksToBackup: Array<Int>)

    /**
     * Creates the dictation's task on the server; a dictation made again for a sent-back task
     * (oldTaskId, -1 for none) replaces that task. The server's task comes back.
     */
    fun createTask(taskQueue: TaskQueue, oldTaskId: Int, durationMillis: Long): Task {
        val body = JSONObject()
            .put("uuid", taskQueue.uuid)
            .put("priority", taskQueue.priority)
            .put("groupId", taskQueue.group?.id)
            .put("documentTypeId", taskQueue.documentType?.id)
            .put("note", taskQueue.note)
            .put("duration", durationMillis)
        taskQueue.subject?.let {
            body.put("subject", JSONObject()
                .put("name", it.name)
                .put("middleName", it.middleName)
                .put("lastName", it.lastName)
                .put("visitorId", it.visitorId)
                .put("birth", it.birth)
                .put("alternativeId", it.alternativeId))
        }
        if (oldTaskId != -1) {
            body.put("oldTaskId", oldTaskId)
        }
        val request = buildRequest(URL.value(URL.TASKS), authorization()).post(body.toRequestBody()).build()
        return parseTask(JSONObject(okHttpClientManager.instance.send(request)))
    }

    fun credentials(): StorageCredentials {
        val request = buildRequest(URL.value(URL.CREDENTIALS), authorization()).build()
        val json = JSONObject(okHttpClientManager.instance.send(request))
        return StorageCredentials(
            Credential(json.getString("accessKeyId"), json.getString("secretAccessKey"), json.getString("sessionToken")),
            json.getString("bucket"),
            json.optString("region", Regions.US_EAST_1.getName()),
            json.optString("endpoint").ifEmpty { null }
        )
    }

    /**
     * Puts the file in the storage under key, telling the bytes sent so far as it goes. A refusal
     * of the storage or a failed connection throws a RequestException.
     */
    fun upload(storage: StorageCredentials, file: File, key: String, onProgress: (Long) -> Unit) {
        val credential = storage.credential
        val client = AmazonS3Client(
            BasicSessionCredentials(credential.accessKeyId, credential.secretAccessKey, credential.sessionToken),
            Region.getRegion(Regions.fromName(storage.region))
        )
        storage.endpoint?.let { client.setEndpoint(it) }
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        val metadata = ObjectMetadata()
        metadata.contentType = "audio/" + file.extension
        metadata.contentLength = file.length()
        val request = PutObjectRequest(storage.bucket, key, file).withMetadata(metadata)
        var sent = 0L
        request.generalProgressListener = ProgressListener { event ->
            if (event.bytesTransferred > 0) {
                sent += event.bytesTransferred
                onProgress(sent)
            }
        }
        try {
            client.putObject(request)
        } catch (e: AmazonServiceException) {
            throw RequestException(ErrorMessage(e.statusCode, e.statusCode, e.errorMessage ?: e.message ?: ""))
        } catch (e: AmazonClientException) {
            throw RequestException(errorMessageOf(e.cause as? IOException ?: IOException(e.message)))
        }
    }

    /** Where the task's recording is put in the storage. */
    fun recordingKey(taskId: Int, file: File): String = "recordings/$taskId/${file.name}"

    /** Tells the server the task's recording is in its storage under key. */
    fun uploadFinished(taskId: Int, key: String): UploadFinished {
        val request = buildRequest(URL.value(URL.TASK_UPLOAD_FINISHED).format(taskId), authorization())
            .post(JSONObject().put("key", key).toRequestBody())
            .build()
        val json = JSONObject(okHttpClientManager.instance.send(request))
        fun ids(name: String): Array<Int> = json.optJSONArray(name)?.let { array -> Array(array.length()) { array.getInt(it) } } ?: emptyArray()
        return UploadFinished(parseTask(json.getJSONObject("task")), ids("tasksToDelete"), ids("tasksToBackup"))
    }

    /** The state of the server's transcoding of the task's recording ("pending", "done" or "error") and the task. */
    fun transcoding(taskId: Int): Pair<String, Task> {
        val request = buildRequest(URL.value(URL.TASK_TRANSCODING).format(taskId), authorization()).build()
        val json = JSONObject(okHttpClientManager.instance.send(request))
        return json.getString("status") to parseTask(json.getJSONObject("task"))
    }

    /** The dictation's upload status (an UploadStatus value), on its TaskQueue and its row in the queue. */
    fun updateUploadStatus(uuid: String, status: Int, progress: Int? = null) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()?.uploadStatus = status
                realm.where(Task::class.java).equalTo("uuid", uuid).findAll().forEach { task ->
                    task.uploadStatus = status
                    progress?.let { task.uploadProgress = it }
                }
            }
            close()
        }
    }

    /** The share of the dictation's recording sent so far, in percent, on its row in the queue. */
    fun updateUploadProgress(uuid: String, progress: Int) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                realm.where(Task::class.java).equalTo("uuid", uuid).findAll().forEach { it.uploadProgress = progress }
            }
            close()
        }
    }

    fun loadTaskByUuid(uuid: String): Task? {
        val realm = Realm.getDefaultInstance()
        try {
            return realm.where(Task::class.java).equalTo("uuid", uuid).findFirst()
        } finally {
            realm.close()
        }
    }

    /**
     * The row of the dictation in the queue: the server's task once it is created (its id), until
     * then one of the device's own (a negative id, as drafts have). Its upload status stays the
     * dictation's.
     */
    fun storeTask(uuid: String, task: Task) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                val stored = realm.where(Task::class.java).equalTo("uuid", uuid).findAll().toList()
                stored.firstOrNull()?.let {
                    task.playPauseStatus = it.playPauseStatus
                    task.uploadStatus = it.uploadStatus
                    task.uploadProgress = it.uploadProgress
                }
                stored.filter { it.id != task.id }.forEach { it.deleteFromRealm() }
                realm.copyToRealmOrUpdate(task)
            }
            close()
        }
    }

    /** A new id for a row of the device's own: below every stored one and below zero. */
    fun localTaskId(): Int {
        val realm = Realm.getDefaultInstance()
        try {
            return (realm.where(Task::class.java).findAll().minOfOrNull { it.id } ?: 0).coerceAtMost(0) - 1
        } finally {
            realm.close()
        }
    }

    /** The dictation's server task id once it was created (0 before), kept on its TaskQueue. */
    fun storeIdAtServer(uuid: String, taskId: Int) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm -> realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()?.idAtServer = taskId }
            close()
        }
    }

    private fun authorization() = mapOf("Authorization" to bearer(loadToken()))
}
