package com.garmevex.dictate.rules.presenter

import android.content.Context
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.repository.RecorderRepository
import com.garmevex.dictate.util.FileDirectories
import io.realm.Realm
import java.io.File
import javax.inject.Inject

/**
 * The attachments of the recorder's dictation, kept on the device until it is sent: whether each
 * goes into the document, and removing one (with its copy in the recordings folder).
 */
class RecorderTaskAttachmentsPresenter @Inject constructor(
    private val recorderRepository: RecorderRepository,
    private val context: Context
) {

    interface RecorderTaskAttachmentsView {
        fun ready(): Boolean
        fun onTaskAttachmentsLoaded(empty: Boolean)
    }

    private var view: RecorderTaskAttachmentsView? = null
    private var realm: Realm? = null
    private var taskQueue: TaskQueue? = null
    private var attachments: List<TaskAttachment> = emptyList()

    fun attachView(view: RecorderTaskAttachmentsView) {
        this.view = view
    }

    fun destroy() {
        view = null
        realm?.close()
        realm = null
    }

    /** Loads the attachments of the dictation uuid. */
    fun loadData(uuid: String) {
        taskQueue = recorderRepository.loadTaskQueue(realm(), uuid)
        showAttachments()
    }

    fun taskAttachmentSize(): Int = attachments.size

    fun getTaskAttachment(index: Int): TaskAttachment = attachments[index]

    fun getTaskAttachmentForId(id: Int): TaskAttachment? = attachments.firstOrNull { it.id == id }

    /** Only a PDF goes into the document; one that is in it can always be taken out. */
    fun canTaskAttachmentBeIncluded(id: Int): Boolean =
        getTaskAttachmentForId(id)?.let { it.include || it.format == "pdf" } ?: false

    fun includeTaskAttachment(id: Int, include: Boolean) {
        val attachment = getTaskAttachmentForId(id) ?: return
        recorderRepository.update(realm()) { attachment.include = include }
        showAttachments()
    }

    fun deleteTaskAttachment(id: Int) {
        val taskQueue = taskQueue ?: return
        recorderRepository.removeTaskAttachment(realm(), taskQueue, id, File(FileDirectories.recordingsDir(context)))
        showAttachments()
    }

    private fun realm(): Realm = realm ?: Realm.getDefaultInstance().also { realm = it }

    private fun showAttachments() {
        attachments = taskQueue?.attachments?.toList() ?: emptyList()
        if (view?.ready() == true) view?.onTaskAttachmentsLoaded(attachments.isEmpty())
    }
}
