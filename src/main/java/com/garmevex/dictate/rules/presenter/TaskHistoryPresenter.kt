package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.repository.TaskHistoryRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import org.threeten.bp.LocalDate
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The user's task history from the server, a page at a time, filtered by a text and a date range.
 */
class TaskHistoryPresenter @Inject constructor(private val taskHistoryRepository: TaskHistoryRepository) {

    interface TaskHistoryView {
        fun notifyInvalidToken()
        fun onError(errorMessage: ErrorMessage, initialLoad: Boolean)
        fun onPriorityUpdated(priority: Int)
        fun onTasksLoaded()
        fun ready(): Boolean
        fun onUpdatePriorityError(errorMessage: ErrorMessage, id: Int)
        fun update(task: Task)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: TaskHistoryView? = null

    var tasks: List<Task> = emptyList()
        private set
    var dateRange: ClosedRange<LocalDate>? = null
        private set
    private var text = ""
    private var pages = 0
    private var endLoaded = false
    private var loading = false
    // Raised by every new start, so that an answer to an older query or filter is dropped.
    private var generation = 0
    private var taskIdPlaying = -1

    fun attachView(view: TaskHistoryView) {
        this.view = view
    }

    fun getTask(position: Int): Task? = tasks.getOrNull(position)

    fun wasEndLoaded(): Boolean = endLoaded

    /** Loads the first page, or again the pages already shown. */
    fun loadData() {
        val shown = maxOf(pages, 1)
        load(1, shown * PAGE_SIZE, shown, pages == 0)
    }

    fun nextPage() {
        if (loading || endLoaded || pages == 0) {
            return
        }
        load(pages + 1, PAGE_SIZE, pages + 1, false)
    }

    /** Forgets the loaded pages; the next loadData starts from the first page. */
    fun resetData() {
        generation++
        loading = false
        tasks = emptyList()
        pages = 0
        endLoaded = false
    }

    fun filter(text: String) {
        this.text = text
        resetData()
        loadData()
    }

    fun filter(dateRange: ClosedRange<LocalDate>?) {
        this.dateRange = dateRange
        resetData()
        loadData()
    }

    /** The task the playback service now plays (-1 for none): its row and the previous one are redrawn. */
    fun updateTaskIdPlaying(taskId: Int) {
        val previous = taskIdPlaying
        taskIdPlaying = taskId
        tasks.filter { it.id == previous || it.id == taskId }.forEach { view?.update(it) }
    }

    fun pause() {
        taskIdPlaying = -1
    }

    fun stop() {
        generation++
        view = null
    }

    // page and perPage ask the server for tasks; pagesAfter is how many pages of PAGE_SIZE are
    // shown once they arrive. A first page replaces the list, a later one is added to it.
    private fun load(page: Int, perPage: Int, pagesAfter: Int, initialLoad: Boolean) {
        val started = ++generation
        loading = true
        val text = text
        val dateRange = dateRange
        thread {
            try {
                val result = taskHistoryRepository.loadHistory(page, perPage, text, dateRange)
                handler.post {
                    if (started != generation) return@post
                    loading = false
                    tasks = if (page == 1) result.tasks else tasks + result.tasks
                    pages = pagesAfter
                    endLoaded = result.isLastPage
                    view?.onTasksLoaded()
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (started != generation) return@post
                    loading = false
                    if (errorMessage.statusCode == 401) {
                        view?.notifyInvalidToken()
                    } else {
                        view?.onError(errorMessage, initialLoad)
                    }
                }
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
