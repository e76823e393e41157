/*
 * Reads the approval list from a Realm on the main looper and refreshes it from the server on a
 * worker thread. The view is attached with attachView, loads are driven by resume, and destroy
 * detaches the view. Each answer is posted to the main looper and is dropped if no view is
 * attached by then.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import io.realm.Realm
import io.realm.RealmResults
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The documents waiting for the user's approval (status WFA or WFSA): the stored ones are shown
 * at once, then the server's list replaces them.
 */
class ApprovalPresenter @Inject constructor(private val queueRepository: QueueRepository) {

    interface ApprovalView {
        fun ready(): Boolean
        fun resumePresenter()
        fun showError(errorMessage: ErrorMessage)
        fun showNoUser(invalidToken: Boolean)
        fun updateItemProgress(taskId: Int, elapsedMillis: Long)
        fun onTasksLoaded()
        fun showRefreshing()
        fun onTasksEmpty()
        fun refreshEmptyState()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: ApprovalView? = null
    /**
     * Realm instances belong to the thread that opens them. This one opens on first use in resume
     * or show, and the worker thread never touches it.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }
    /**
     * This is null until show first runs. After that it is the query result that getTasks and
     * getTask read.
     */
    private var tasks: RealmResults<Task>? = null

    fun attachView(view: ApprovalView) {
        this.view = view
    }

    fun resume() {
        val view = view ?: return
        if (!view.ready()) return
        // Without a valid user, nothing is queried and no request is sent.
        if (realm.loadValidUser() == null) {
            view.showNoUser(false)
            return
        }
        show(view)
        view.showRefreshing()
        thread {
            try {
                queueRepository.loadApprovalTasks()
                // The list is queried again on the main looper, through this.view rather than the
                // captured view, so a detached view gets nothing.
                handler.post { this.view?.let { show(it) } }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    this.view?.let {
                        // A 401 means the server rejected the token. Any other code, including the
                        // client-side 600 to 602, goes to showError.
                        if (errorMessage.statusCode == 401) it.showNoUser(true) else it.showError(errorMessage)
                    }
                }
            }
        }
    }

    fun pause() {}

    fun destroy() {
        view = null
    }

    fun getTasks(): RealmResults<Task>? = tasks

    /**
     * This returns null before the first load and for any position out of range.
     */
    fun getTask(position: Int): Task? = tasks?.getOrNull(position)

    private fun show(view: ApprovalView) {
        val tasks = queueRepository.approvalTasks(realm)
        this.tasks = tasks
        if (tasks.isEmpty()) view.onTasksEmpty() else view.onTasksLoaded()
    }
}
