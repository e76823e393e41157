/*
 * Keeps a task's attachments in a list in memory; each server call runs on a new thread, and its
 * result changes the list only inside a main-thread post. loadData replaces the list but keeps
 * rows still uploading, and updateTaskAttachment merges in the rows that
 * TaskAttachmentUploadPresenter reports. Deleting and including find the row again by id and tell
 * the view its position together with a TaskAttachmentChange. A download keeps its OkHttp Call, so
 * cancelDownload can stop it and the failure that follows is not shown. A 401 reaches
 * notifyInvalidToken even when the view is not ready; every other outcome reaches only a ready
 * view.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskAttachmentUploadStatus
import com.garmevex.dictate.rules.domain.repository.TaskAttachmentsRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import com.garmevex.dictate.rules.helper.TaskAttachmentChange
import okhttp3.Call
import java.io.File
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * A task's attachments on the server: listing, downloading, including in the document, deleting,
 * and the rows of uploads the upload service reports.
 */
class TaskAttachmentsPresenter @Inject constructor(private val taskAttachmentsRepository: TaskAttachmentsRepository) {

    interface TaskAttachmentsView {
        fun ready(): Boolean
        fun notifyInvalidToken()
        fun onDownloadTaskAttachmentStarted()
        fun onDownloadTaskAttachmentProgress(progress: Int)
        fun onDownloadTaskAttachmentCompleted(taskAttachment: TaskAttachment)
        fun onDownloadTaskAttachmentError(errorMessage: ErrorMessage)
        /** paginationError: there are no attachments to show. */
        fun onTaskAttachmentsLoaded(paginationError: Boolean)
        fun onError(errorMessage: ErrorMessage, paginationError: Boolean)
        fun onTaskAttachmentInsertedOrUpdated(position: Int, change: TaskAttachmentChange)
        fun onDeleteTaskAttachmentError(errorMessage: ErrorMessage)
        fun onIncludeTaskAttachmentError(errorMessage: ErrorMessage, taskAttachment: TaskAttachment)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: TaskAttachmentsView? = null
    /**
     * Set by the repository through a callback while a download runs; null when none is known.
     */
    private var downloadCall: Call? = null
    private val attachments = mutableListOf<TaskAttachment>()

    /**
     * A read-only view of the same list, not a copy, so callers see later changes.
     */
    val taskAttachments: List<TaskAttachment> get() = attachments

    /**
     * -1 until loadData is first called.
     */
    var taskId = -1
        private set

    fun attachView(view: TaskAttachmentsView) {
        this.view = view
    }

    /**
     * Null for a position outside the list.
     */
    fun getTaskAttachment(position: Int): TaskAttachment? = attachments.getOrNull(position)

    /** Only a PDF goes into the document; one that is in it can always be taken out. */
    fun canTaskAttachmentBeIncluded(taskAttachment: TaskAttachment): Boolean =
        taskAttachment.include || taskAttachment.format == "pdf"

    fun loadData(taskId: Int) {
        // Set before the thread starts, so download, delete and include use this task's id from
        // now on.
        this.taskId = taskId
        thread {
            try {
                val list = taskAttachmentsRepository.fetchAttachments(taskId)
                handler.post {
                    // Rows of uploads still running stay until the service reports them.
                    val uploading = attachments.filter { it.uploadStatus == TaskAttachmentUploadStatus.UPLOADING.value }
                    attachments.clear()
                    attachments.addAll(list + uploading)
                    // paginationError is true only when there are no rows at all.
                    if (view?.ready() == true) view?.onTaskAttachmentsLoaded(attachments.isEmpty())
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    // The 401 is checked before ready, so it is passed on even to a view that is
                    // not ready.
                    if (errorMessage.statusCode == 401) view?.notifyInvalidToken()
                    else if (view?.ready() == true) view?.onError(errorMessage, attachments.isEmpty())
                }
            }
        }
    }

    /**
     * An attachment the upload service reports: it replaces the row with its id, or the row of the
     * same file still uploading, else it is added at the end.
     */
    fun updateTaskAttachment(taskAttachment: TaskAttachment) {
        // A row that is already listed is found by its server id.
        var position = attachments.indexOfFirst { it.id == taskAttachment.id }
        if (position < 0) {
            // Otherwise this finds the placeholder from the upload side, which has a negative id,
            // UPLOADING status and the same file name; when two uploads share a name, the first
            // such row is replaced.
            position = attachments.indexOfFirst {
                it.id < 0 && it.uploadStatus == TaskAttachmentUploadStatus.UPLOADING.value &&
                    it.originalFileName == taskAttachment.originalFileName
            }
        }
        if (position < 0) {
            // The new row is at size - 1 once it has been added.
            attachments.add(taskAttachment)
            if (view?.ready() == true) view?.onTaskAttachmentInsertedOrUpdated(attachments.size - 1, TaskAttachmentChange.INSERTED)
        } else {
            attachments[position] = taskAttachment
            if (view?.ready() == true) view?.onTaskAttachmentInsertedOrUpdated(position, TaskAttachmentChange.UPDATED)
        }
    }

    /** Downloads the attachment at this position into directory, as <id>.<format>. */
    fun download(directory: File, position: Int) {
        // A position outside the list does nothing, not even the start callback.
        val taskAttachment = attachments.getOrNull(position) ?: return
        // The task id is copied now, so a loadData for another task while the download runs does
        // not change this request.
        val id = taskId
        view?.onDownloadTaskAttachmentStarted()
        thread {
            try {
                // For id 57 and format pdf the file is directory/57.pdf.
                val target = File(directory, "${taskAttachment.id}.${taskAttachment.format}")
                // The first callback hands over the Call for cancelDownload; each progress value
                // is posted to the main thread on its own.
                taskAttachmentsRepository.download(id, taskAttachment.id, target, { downloadCall = it }) { progress ->
                    handler.post { if (view?.ready() == true) view?.onDownloadTaskAttachmentProgress(progress) }
                }
                handler.post {
                    // Cleared so that cancelDownload no longer reaches a finished call.
                    downloadCall = null
                    if (view?.ready() == true) view?.onDownloadTaskAttachmentCompleted(taskAttachment)
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    // A cancelled call counts as cancelled, and so does a missing one (null gives
                    // true), so a download stopped through cancelDownload shows no error.
                    val cancelled = downloadCall?.isCanceled() ?: true
                    downloadCall = null
                    if (errorMessage.statusCode == 401) view?.notifyInvalidToken()
                    else if (!cancelled && view?.ready() == true) view?.onDownloadTaskAttachmentError(errorMessage)
                }
            }
        }
    }

    fun cancelDownload() {
        // Does nothing while no Call is known; a cancelled call ends in the catch above.
        downloadCall?.cancel()
    }

    fun deleteTaskAttachment(taskAttachment: TaskAttachment) {
        val id = taskId
        thread {
            try {
                taskAttachmentsRepository.delete(id, taskAttachment.id)
                handler.post {
                    // The position is looked up again after the call, because the list may have
                    // changed while the request ran.
                    val position = attachments.indexOfFirst { it.id == taskAttachment.id }
                    if (position >= 0) {
                        // If the row is already gone, the view is told nothing.
                        attachments.removeAt(position)
                        if (view?.ready() == true) view?.onTaskAttachmentInsertedOrUpdated(position, TaskAttachmentChange.REMOVED)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (errorMessage.statusCode == 401) view?.notifyInvalidToken()
                    else if (view?.ready() == true) view?.onDeleteTaskAttachmentError(errorMessage)
                }
            }
        }
    }

    fun includeTaskAttachment(taskAttachment: TaskAttachment, include: Boolean) {
        val id = taskId
        thread {
            try {
                val changed = taskAttachmentsRepository.include(id, taskAttachment.id, include)
                handler.post {
                    // The row is matched by the id of the attachment the server sent back, and
                    // that attachment replaces it.
                    val position = attachments.indexOfFirst { it.id == changed.id }
                    if (position >= 0) {
                        attachments[position] = changed
                        if (view?.ready() == true) view?.onTaskAttachmentInsertedOrUpdated(position, TaskAttachmentChange.UPDATED)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (errorMessage.statusCode == 401) view?.notifyInvalidToken()
                    else if (view?.ready() == true) view?.onIncludeTaskAttachmentError(errorMessage, taskAttachment)
                }
            }
        }
    }
}
