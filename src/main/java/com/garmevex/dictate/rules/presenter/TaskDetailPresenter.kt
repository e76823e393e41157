/*
 * Holds one task, read through the repository on the calling thread, and its detail fetched from
 * the server, and runs approve, reject and send-back requests on new threads. loadTask must come
 * first: it sets taskId, which each later request copies before its thread starts, and until then
 * requestTaskDetailIfNeeded does nothing. After a successful status change or send-back, task is
 * read again from the repository so that it shows the new state. Results are applied in
 * main-thread posts; a 401 goes to showInvalidToken even when the view is not ready, and
 * everything else reaches only a ready view.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.rules.domain.repository.TaskDetailRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The task detail screen: the stored task, its transcription from the server, and approving,
 * rejecting or sending back the task.
 */
class TaskDetailPresenter @Inject constructor(private val taskDetailRepository: TaskDetailRepository) {

    interface TaskDetailView {
        fun ready(): Boolean
        fun showInvalidToken()
        fun showLoading()
        fun showSendBackError(errorMessage: ErrorMessage, reason: String)
        fun showSendBackSuccessful()
        fun showTaskDetail(taskDetail: TaskDetail, editable: Boolean)
        fun showTaskDetailError(errorMessage: ErrorMessage)
        fun showTaskUpdateError(errorMessage: ErrorMessage)
        fun showTaskUpdated()
        fun showTaskValueUpdated(approved: Boolean)
        fun updateEditDocument(editable: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: TaskDetailView? = null
    /**
     * -1 until loadTask; requestTaskDetailIfNeeded does nothing while it is negative.
     */
    private var taskId = -1

    var task: Task? = null
        private set
    /**
     * Null until the first fetch succeeds.
     */
    var taskDetail: TaskDetail? = null
    var isTaskEditable = false
        private set
    var editApprovalEnabled = false
        private set
    /** The reason of a send-back that failed, offered again. */
    var reason: String? = null

    fun attachView(view: TaskDetailView) {
        this.view = view
    }

    fun loadTask(taskId: Int) {
        this.taskId = taskId
        // This read blocks the calling thread.
        task = taskDetailRepository.loadTask(taskId)
        view?.showTaskUpdated()
    }

    fun requestTaskDetailIfNeeded() {
        if (taskId < 0) return
        // The loading state shows only before the first detail arrives; a refresh keeps the old
        // detail on screen.
        if (taskDetail == null) view?.showLoading()
        val id = taskId
        thread {
            try {
                val answer = taskDetailRepository.fetchTaskDetail(id)
                handler.post {
                    // The fields are stored even when the view is not ready, so a view that
                    // becomes ready later can read them.
                    taskDetail = answer.taskDetail
                    isTaskEditable = answer.editable
                    editApprovalEnabled = answer.editApprovalEnabled
                    if (view?.ready() == true) {
                        view?.showTaskDetail(answer.taskDetail, answer.editable)
                        // Editing is offered only when both flags are true, e.g. editable true and
                        // editApprovalEnabled false give false.
                        view?.updateEditDocument(answer.editable && answer.editApprovalEnabled)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (errorMessage.statusCode == 401) view?.showInvalidToken()
                    else if (view?.ready() == true) view?.showTaskDetailError(errorMessage)
                }
            }
        }
    }

    /** Approves the task, or (approved false) rejects it. */
    fun updateTaskStatus(approved: Boolean) {
        val id = taskId
        thread {
            try {
                taskDetailRepository.updateTaskStatus(id, approved)
                handler.post {
                    // The task is reloaded on the main thread, only after the server accepted the
                    // change.
                    task = taskDetailRepository.loadTask(id)
                    if (view?.ready() == true) view?.showTaskValueUpdated(approved)
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (errorMessage.statusCode == 401) view?.showInvalidToken()
                    else if (view?.ready() == true) view?.showTaskUpdateError(errorMessage)
                }
            }
        }
    }

    fun sendBackTask(reason: String, fromApproval: Boolean) {
        // Stored before the request and cleared only on success, so after a failure the reason is
        // still there to offer again.
        this.reason = reason
        val id = taskId
        thread {
            try {
                taskDetailRepository.sendBack(id, reason, fromApproval)
                handler.post {
                    this.reason = null
                    task = taskDetailRepository.loadTask(id)
                    if (view?.ready() == true) view?.showSendBackSuccessful()
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (errorMessage.statusCode == 401) view?.showInvalidToken()
                    else if (view?.ready() == true) view?.showSendBackError(errorMessage, reason)
                }
            }
        }
    }
}
