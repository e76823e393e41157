package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.AudioMeta
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskAttachmentUploadStatus
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import io.realm.Realm
import java.io.File
import java.io.InputStream
import java.util.Date
import java.util.UUID
import javax.inject.Inject

/**
 * The recorder's dictation on the device: its TaskQueue, the layers recorded, what the user set on
 * it, its attachments, and its draft (a Task with status DRAFT, listed in the Drafts tab).
 */
class RecorderRepository @Inject constructor() {

    fun loadTaskQueue(realm: Realm, uuid: String): TaskQueue? =
        realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()

    /** A new empty dictation of the user, with the user's priority. */
    fun createTaskQueue(realm: Realm, user: User?): TaskQueue {
        val taskQueue = TaskQueue(uuid = UUID.randomUUID().toString(), userId = user?.id ?: 0, priority = user?.priority ?: 1)
        realm.executeTransaction { it.copyToRealmOrUpdate(taskQueue) }
        return taskQueue
    }

    fun addLayer(realm: Realm, taskQueue: TaskQueue, layer: Layer) {
        realm.executeTransaction { taskQueue.layers.add(layer) }
    }

    fun update(realm: Realm, change: () -> Unit) {
        realm.executeTransaction { change() }
    }

    /**
     * Keeps the dictation as a draft: its TaskQueue gets status DRAFT and a draft Task (a negative
     * id, as drafts have no server id) carries what the Drafts tab shows.
     */
    fun saveDraft(realm: Realm, taskQueue: TaskQueue, durationMilliseconds: Long) {
        realm.executeTransaction {
            taskQueue.uploadStatus = UploadStatus.DRAFT.value
            val task = it.where(Task::class.java).equalTo("uuid", taskQueue.uuid).findFirst()
                ?: Task(id = (it.where(Task::class.java).findAll().minOfOrNull { t -> t.id } ?: 0).coerceAtMost(0) - 1,
                        uuid = taskQueue.uuid, createdAt = Date())
            task.uploadStatus = UploadStatus.DRAFT.value
            task.priority = taskQueue.priority
            task.subject = taskQueue.subject
            task.hasAttachments = taskQueue.attachments.isNotEmpty()
            task.audioMeta = AudioMeta(durationMilliseconds.toDouble())
            it.copyToRealmOrUpdate(task)
        }
    }

    /** Deletes the dictation's files in fileDir (their names hold its uuid) and its records. */
    fun deleteTaskQueue(realm: Realm, uuid: String, fileDir: String) {
        File(fileDir).listFiles()?.filter { it.name.contains(uuid) }?.forEach { it.deleteRecursively() }
        realm.executeTransaction {
            it.where(Task::class.java).equalTo("uuid", uuid).findAll().deleteAllFromRealm()
            it.where(TaskQueue::class.java).equalTo("uuid", uuid).findAll().deleteAllFromRealm()
        }
    }

    /** Copies the attachment into dir as <uuid>_<id>_<fileName> and lists it on the dictation. */
    fun insertTaskAttachment(realm: Realm, taskQueue: TaskQueue, input: InputStream, dir: File, fileName: String, include: Boolean) {
        val id = (taskQueue.attachments.maxOfOrNull { it.id } ?: -1) + 1
        dir.mkdirs()
        input.use { source -> File(dir, attachmentFileName(taskQueue.uuid, id, fileName)).outputStream().use { source.copyTo(it) } }
        realm.executeTransaction {
            taskQueue.attachments.add(TaskAttachment(
                id = id,
                format = fileName.substringAfterLast('.', ""),
                originalFileName = fileName,
                createdAt = Date(),
                include = include,
                uploadStatus = TaskAttachmentUploadStatus.UPLOADING.value
            ))
        }
    }

    /** Removes the attachment from the dictation with its copy in dir. */
    fun removeTaskAttachment(realm: Realm, taskQueue: TaskQueue, id: Int, dir: File) {
        val attachment = taskQueue.attachments.firstOrNull { it.id == id } ?: return
        File(dir, attachmentFileName(taskQueue.uuid, id, attachment.originalFileName ?: "")).delete()
        realm.executeTransaction { taskQueue.attachments.remove(attachment) }
    }

    private fun attachmentFileName(uuid: String, id: Int, fileName: String) = "${uuid}_${id}_$fileName"
}
