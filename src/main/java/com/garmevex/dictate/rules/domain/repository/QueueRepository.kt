package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.Audio
import com.garmevex.dictate.rules.domain.model.AudioMeta
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.TaskStatus
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import java.io.File
import javax.inject.Inject

/**
 * The home screen's task lists: the user's queue of dictations, the drafts kept on the device and
 * the documents waiting for the user's approval. The lists are read from the local database; the
 * server's tasks are stored there by syncTasks and loadApprovalTasks.
 */
class QueueRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** The queue: every task of the device but the drafts, newest first. */
    fun queueTasks(realm: Realm): RealmResults<Task> =
        realm.where(Task::class.java).notEqualTo("uploadStatus", UploadStatus.DRAFT.value).sort("createdAt", Sort.DESCENDING).findAll()

    /** The recordings saved without sending. */
    fun draftTasks(realm: Realm): RealmResults<Task> =
        realm.where(Task::class.java).equalTo("uploadStatus", UploadStatus.DRAFT.value).findAll()

    /** The documents waiting for the user's approval (status WFA or WFSA). */
    fun approvalTasks(realm: Realm): RealmResults<Task> =
        realm.where(Task::class.java).`in`("status", arrayOf(TaskStatus.WFA.value, TaskStatus.WFSA.value)).findAll()

    /** Stores the user's tasks from the server; those the server no longer lists are dropped. */
    fun syncTasks() {
        val tasks = loadTasks(null)
        store(tasks, dropMissing = { it.uploadStatus == UploadStatus.UPLOADED.value || it.uploadStatus == UploadStatus.TRANSCODING.value })
    }

    /** Stores the server's tasks that wait for approval. */
    fun loadApprovalTasks() {
        val tasks = loadTasks(listOf(TaskStatus.WFA.value, TaskStatus.WFSA.value))
        store(tasks, dropMissing = { it.status == TaskStatus.WFA.value || it.status == TaskStatus.WFSA.value })
    }

    /** Sets a task's priority (Priority.value) on the server, then on the stored task. */
    fun updatePriority(taskId: Int, priority: Int) {
        val request = buildRequest(URL.value(URL.TASK_PRIORITY).format(taskId), mapOf("Authorization" to bearer(loadToken())))
            .put(JSONObject().put("priority", priority).toRequestBody())
            .build()
        okHttpClientManager.instance.send(request)
        Realm.getDefaultInstance().apply {
            executeTransaction { realm -> realm.where(Task::class.java).equalTo("id", taskId).findFirst()?.priority = priority }
            close()
        }
    }

    /**
     * Starts an unfinished upload over: the server drops what it received of it (when it had
     * begun), and the recording is ready to upload again.
     */
    fun resetUpload(uuid: String) {
        val realm = Realm.getDefaultInstance()
        val taskQueue = realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()
        val idAtServer = taskQueue?.idAtServer ?: 0
        if (idAtServer != 0) {
            val request = buildRequest(URL.value(URL.TASK_RESET).format(idAtServer), mapOf("Authorization" to bearer(loadToken())))
                .post(ByteArray(0).toRequestBody())
                .build()
            okHttpClientManager.instance.send(request)
        }
        realm.executeTransaction {
            taskQueue?.uploadStatus = UploadStatus.READY_TO_UPLOAD.value
            it.where(Task::class.java).equalTo("uuid", uuid).findAll().forEach { task ->
                task.uploadStatus = UploadStatus.READY_TO_UPLOAD.value
                task.uploadProgress = 0
            }
        }
        realm.close()
    }

    /** Sets a draft's priority on the device (a draft is not on the server yet). */
    fun updateDraftPriority(uuid: String, priority: Int) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                realm.where(Task::class.java).equalTo("uuid", uuid).findAll().forEach { it.priority = priority }
                realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()?.priority = priority
            }
            close()
        }
    }

    /** Discards a draft: the files of its recording in fileDir and its records. */
    fun deleteDraft(uuid: String, fileDir: String) {
        File(fileDir).listFiles()?.filter { it.name.contains(uuid) }?.forEach { it.deleteRecursively() }
        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                realm.where(Task::class.java).equalTo("uuid", uuid).findAll().deleteAllFromRealm()
                realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findAll().deleteAllFromRealm()
            }
            close()
        }
    }

    /**
     * Hands a draft over to the upload: its recording is ready to upload. False when it has no
     * recorded layer to send.
     */
    fun queueDraft(uuid: String): Boolean {
        val realm = Realm.getDefaultInstance()
        val taskQueue = realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()
        if (taskQueue == null || taskQueue.layers.isEmpty()) {
            realm.close()
            return false
        }
        realm.executeTransaction {
            taskQueue.uploadStatus = UploadStatus.READY_TO_UPLOAD.value
            it.where(Task::class.java).equalTo("uuid", uuid).findAll().forEach { task ->
                task.uploadStatus = UploadStatus.READY_TO_UPLOAD.value
            }
        }
        realm.close()
        return true
    }

    private fun loadTasks(statuses: List<String>?): List<Task> {
        val url = URL.value(URL.TASKS).toHttpUrl().newBuilder()
        statuses?.let { url.addQueryParameter("status", it.joinToString(",")) }
        val request = buildRequest(url.build().toString(), mapOf("Authorization" to bearer(loadToken()))).build()
        val items = JSONObject(okHttpClientManager.instance.send(request)).getJSONArray("tasks")
        return (0 until items.length()).map { parseTask(items.getJSONObject(it)) }
    }

    /**
     * Stores the tasks, keeping the device's own playback and upload states of those already
     * stored; stored tasks that match dropMissing and are not among them are dropped.
     */
    private fun store(tasks: List<Task>, dropMissing: (Task) -> Boolean) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                val ids = tasks.map { it.id }.toSet()
                realm.where(Task::class.java).findAll().filter { it.id !in ids && it.id != 0 && dropMissing(it) }
                    .forEach { it.deleteFromRealm() }
                tasks.forEach { task ->
                    val stored = realm.where(Task::class.java).equalTo("id", task.id).findFirst()
                    if (stored != null) {
                        task.playPauseStatus = stored.playPauseStatus
                        // An upload the server has not completed is the device's to follow.
                        if (task.uploadStatus != UploadStatus.UPLOADED.value) {
                            task.uploadStatus = stored.uploadStatus
                            task.uploadProgress = stored.uploadProgress
                        }
                    }
                    realm.copyToRealmOrUpdate(task)
                }
            }
            close()
        }
    }
}

/** A task as the server lists it (queue and history). */
internal fun parseTask(json: JSONObject): Task {
    val subject = json.optJSONObject("subject")
    return Task(
        id = json.getInt("id"),
        uuid = json.optString("uuid").ifEmpty { null },
        status = json.getString("status"),
        priority = json.optInt("priority"),
        subject = subject?.let {
            Subject(name = it.optString("name"), visitorId = it.optString("visitorId"), birth = it.optString("birth"))
        },
        audio = json.optJSONObject("audio")?.let { Audio(it.optString("mp3").ifEmpty { null }) },
        audioMeta = json.optJSONObject("audioMeta")?.let { AudioMeta(it.optDouble("duration", 0.0)) },
        createdAt = if (json.isNull("createdAt")) null else DateTimeUtils.toDate(Instant.parse(json.getString("createdAt"))),
        hasNotes = json.optBoolean("hasNotes"),
        hasAttachments = json.optBoolean("hasAttachments"),
        uploadStatus = if (json.optBoolean("uploadComplete", true)) UploadStatus.UPLOADED.value else UploadStatus.UPLOAD_NEEDS_COMPLETE.value
    )
}
