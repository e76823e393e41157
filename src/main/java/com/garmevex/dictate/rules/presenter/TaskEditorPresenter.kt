/*
 * Holds a TaskDetail for editing; the caller sets it and the task id before use. updateField
 * writes a section's HTML into the detail's fields map, and a row position means the key at that
 * index in the map's order. saveChanges sends the whole detail on a new thread and, on success,
 * replaces taskDetail with the server's copy in a main-thread post. destroy drops the view, so
 * results that arrive later reach nothing.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.rules.domain.repository.TaskDetailRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/** The transcription editor: the edited sections of a task's document, saved on the server. */
class TaskEditorPresenter @Inject constructor(private val taskDetailRepository: TaskDetailRepository) {

    interface TaskEditorView {
        fun ready(): Boolean
        fun onChangesSaved()
        fun onError(errorMessage: ErrorMessage)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: TaskEditorView? = null
    private var taskId = -1

    var taskDetail: TaskDetail? = null
        private set

    fun setView(view: TaskEditorView) {
        this.view = view
    }

    fun setTaskId(taskId: Int) {
        this.taskId = taskId
    }

    fun setTaskDetail(taskDetail: TaskDetail?) {
        this.taskDetail = taskDetail
    }

    /** The document's sections in the order the server gave them. */
    fun getPossibleOrder(): List<String> = taskDetail?.fields?.keys?.toList() ?: emptyList()

    /** The HTML of the section at this row, as the user edits it. */
    fun updateField(position: Int, html: String) {
        // Nothing changes when there is no detail, when the position is past the last section, or
        // when the section is static.
        val detail = taskDetail ?: return
        val key = getPossibleOrder().getOrNull(position) ?: return
        if (detail.staticFields.contains(key)) return
        // Putting an existing key into a LinkedHashMap keeps its place, so getPossibleOrder gives
        // the same order after the edit.
        detail.fields = LinkedHashMap(detail.fields).apply { put(key, html) }
    }

    fun saveChanges() {
        val detail = taskDetail ?: return
        val id = taskId
        thread {
            try {
                // The detail sent is the same object that updateField edits.
                val saved = taskDetailRepository.saveTaskDetail(id, detail)
                handler.post {
                    taskDetail = saved
                    if (view?.ready() == true) view?.onChangesSaved()
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                // Every failure, a 401 included, goes to onError.
                handler.post { if (view?.ready() == true) view?.onError(errorMessage) }
            }
        }
    }

    fun destroy() {
        view = null
    }
}
