/*
 * Lists the stored queue and runs per-task server calls off the main thread. resume loads the
 * queue from a Realm opened on first use and keeps it in tasks, and the positions the other
 * methods take index into those results. updatePriority and resetTask read the task on the calling
 * thread, make the repository call on a worker thread, then post back to the main thread. There
 * resume reloads the list before the view hears the outcome, and a 401 becomes notifyInvalidToken.
 * attachView must come before resume, and results that arrive after destroy are dropped.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.Priority
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import io.realm.Realm
import io.realm.RealmResults
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The queue of the user's dictations, read from the local database (a sync through the activity
 * fills it from the server); changes a task's priority on the server and starts an unfinished
 * upload over.
 */
class QueuePresenter @Inject constructor(private val queueRepository: QueueRepository) {

    interface QueueView {
        fun ready(): Boolean
        fun startRefreshing()
        fun resumeTasks()
        fun hideTaskList()
        fun showLoadingPlaceholder()
        fun onTasksEmpty()
        fun onError(errorMessage: ErrorMessage)
        fun onTasksLoaded()
        fun onUpdatePriorityError(errorMessage: ErrorMessage, position: Int)
        fun onPriorityUpdated(position: Int)
        fun onTaskDiscarded(isDbDiscarded: Boolean)
        fun onTaskRejected()
        fun onTaskReset(uuid: String, textId: Int)
        fun onTaskNotReset()
        fun notifyException(ex: Exception)
        fun notifyInvalidToken()
        fun tasksMixing(): List<String>
        fun updateTaskProgress(position: Int, currentPosition: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: QueueView? = null
    /**
     * Realm instances belong to the thread that opens them, so this one is tied to the thread of
     * the first resume.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    /**
     * Null until the first resume; afterwards, the results of the latest one.
     */
    var tasks: RealmResults<Task>? = null
        private set

    fun attachView(view: QueueView) {
        this.view = view
    }

    /** Shows the stored queue. */
    fun resume() {
        val view = view ?: return
        // A view that is not ready leaves the previous results in tasks.
        if (!view.ready()) return
        val tasks = queueRepository.queueTasks(realm)
        this.tasks = tasks
        if (tasks.isEmpty()) view.onTasksEmpty() else view.onTasksLoaded()
    }

    fun pause() {}

    fun destroy() {
        view = null
    }

    /**
     * A position past the end gives null, e.g. 5 with three tasks, and then the callers do
     * nothing.
     */
    fun getTask(position: Int): Task? = tasks?.getOrNull(position)

    /** Sets the priority of the task at position; the list shows the stored task's new priority. */
    fun updatePriority(position: Int, priority: Priority) {
        val task = getTask(position) ?: return
        // The id is copied out because the Realm object cannot be read on the worker thread.
        val taskId = task.id
        thread {
            try {
                queueRepository.updatePriority(taskId, priority.value)
                post { view ->
                    resume()
                    view.onPriorityUpdated(position)
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                post { view ->
                    if (errorMessage.statusCode == 401) view.notifyInvalidToken() else view.onUpdatePriorityError(errorMessage, position)
                }
            }
        }
    }

    /** Starts the unfinished upload of the task at position over. */
    fun resetTask(position: Int) {
        // Read here, on the Realm's thread, before the worker starts.
        val uuid = getTask(position)?.uuid ?: return
        thread {
            try {
                queueRepository.resetUpload(uuid)
                post { view ->
                    resume()
                    view.onTaskReset(uuid, R.string.upload_reset)
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                post { view ->
                    if (errorMessage.statusCode == 401) view.notifyInvalidToken() else view.onTaskNotReset()
                }
            }
        }
    }

    private fun post(block: (QueueView) -> Unit) {
        // Only a null view is skipped here; ready() is checked by resume, not by the view calls
        // made after it.
        handler.post { view?.let(block) }
    }
}
