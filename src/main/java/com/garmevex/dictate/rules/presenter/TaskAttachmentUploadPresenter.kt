/*
 * Copies picked files into a per-task upload folder and sends them to the server on one background
 * thread, so jobs run one after another in the order they were queued. Both kinds of upload end in
 * send, which first posts a placeholder row with a negative id and then blocks on the repository
 * upload. The file's folder is deleted only after a successful upload, so a failed file stays on
 * disk and checkPendingTaskAttachments or upload(directory, taskId) can send it again. The queued
 * counter is raised when a job is queued and lowered in a main-thread post when it ends, and it is
 * what hasLocalPendingTaskAttachmentsToUpload reports.
 */
package com.garmevex.dictate.rules.presenter

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskAttachmentUploadStatus
import com.garmevex.dictate.rules.domain.repository.TaskAttachmentsRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import java.io.File
import java.io.InputStream
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import javax.inject.Inject

/**
 * Uploads task attachments one at a time. Each file is first copied under the upload folder
 * (taskAttachments/<task id>/include|exclude/...), and stays there until the server has it, so
 * uploads that failed or were cut off are found again.
 */
class TaskAttachmentUploadPresenter @Inject constructor(private val taskAttachmentsRepository: TaskAttachmentsRepository) {

    interface TaskAttachmentUploadView {
        fun onTaskAttachmentUploadStarted(taskAttachment: TaskAttachment)
        fun onTaskAttachmentUploaded(taskAttachment: TaskAttachment)
        fun openInputStream(uri: Uri): InputStream?
        fun onError(errorMessage: ErrorMessage)
        fun notifyInvalidToken()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, copies and uploads never overlap and run in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var view: TaskAttachmentUploadView? = null
    /**
     * Jobs queued and not yet ended; it is lowered only inside handler posts, after success or
     * failure.
     */
    private var queued = 0
    /**
     * Placeholder ids count down from -1, so they cannot equal a positive server id;
     * TaskAttachmentsPresenter.updateTaskAttachment looks for such a negative id to replace the
     * row.
     */
    private var nextLocalId = -1

    fun attachView(view: TaskAttachmentUploadView) {
        this.view = view
    }

    fun hasLocalPendingTaskAttachmentsToUpload(): Boolean = queued > 0

    /** Uploads the file the uri names to the task. */
    fun upload(directory: File, uri: Uri, fileName: String, taskId: Int, include: Boolean) {
        // Each file gets its own random folder, e.g. taskAttachments/12/include/<random
        // uuid>/scan.pdf, so two files with the same name do not overwrite each other.
        val file = File(File(pendingDirectory(directory, taskId, include), UUID.randomUUID().toString()), fileName)
        queued++
        executor.execute {
            try {
                file.parentFile?.mkdirs()
                // The !! turns a missing view or a null stream into an exception, which is handled
                // like a failed copy.
                view?.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                // The half-copied file goes with its folder, so it is never found again as
                // pending.
                file.parentFile?.deleteRecursively()
                val errorMessage = errorMessageOf(e)
                handler.post {
                    queued--
                    view?.onError(errorMessage)
                }
                return@execute
            }
            send(file, taskId, include)
        }
    }

    /** Uploads the task's attachments that are waiting in the upload folder. */
    fun upload(directory: File, taskId: Int) {
        // Both the include and exclude folders are scanned; each random folder holds one file, so
        // only its first entry is sent.
        listOf(true, false).forEach { include ->
            pendingDirectory(directory, taskId, include).listFiles()?.forEach { folder ->
                folder.listFiles()?.firstOrNull()?.let { file ->
                    queued++
                    executor.execute { send(file, taskId, include) }
                }
            }
        }
    }

    /** Uploads every attachment waiting in the upload folder; false when there is none. */
    fun checkPendingTaskAttachments(directory: File): Boolean {
        // Only folders whose name parses as an Int are taken as task ids. The result also counts
        // jobs queued before this call.
        File(directory, "taskAttachments").listFiles()?.forEach { folder ->
            folder.name.toIntOrNull()?.let { upload(directory, it) }
        }
        return hasLocalPendingTaskAttachmentsToUpload()
    }

    private fun send(file: File, taskId: Int, include: Boolean) {
        val local = TaskAttachment(
            id = nextLocalId--,
            format = file.extension.lowercase(),
            originalFileName = file.name,
            createdAt = Date(),
            include = include,
            uploadStatus = TaskAttachmentUploadStatus.UPLOADING.value
        )
        // The placeholder is posted before the blocking upload starts.
        handler.post { view?.onTaskAttachmentUploadStarted(local) }
        try {
            val taskAttachment = taskAttachmentsRepository.upload(taskId, file, file.name, include)
            // Deleting only on success keeps a failed file for a later retry.
            file.parentFile?.deleteRecursively()
            handler.post {
                queued--
                view?.onTaskAttachmentUploaded(taskAttachment)
            }
        } catch (e: Exception) {
            val errorMessage = errorMessageOf(e)
            handler.post {
                // A 401 goes to notifyInvalidToken instead of onError.
                queued--
                if (errorMessage.statusCode == 401) view?.notifyInvalidToken() else view?.onError(errorMessage)
            }
        }
    }

    /**
     * For taskId 12 and include false this gives directory/taskAttachments/12/exclude.
     */
    private fun pendingDirectory(directory: File, taskId: Int, include: Boolean) =
        File(directory, "taskAttachments/$taskId/" + if (include) "include" else "exclude")
}
