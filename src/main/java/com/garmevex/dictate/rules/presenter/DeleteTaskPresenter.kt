package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.repository.DeleteTaskRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * Deletes dictations' data on the device (their files in the master file folder and their
 * records), named by uuid or by the task ids the server gave them, off the main thread.
 */
class DeleteTaskPresenter @Inject constructor(private val deleteTaskRepository: DeleteTaskRepository) {

    interface DeleteTaskView {
        fun showError(errorMessage: ErrorMessage)
        fun showTaskDeleted()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: DeleteTaskView? = null

    fun attachView(view: DeleteTaskView) {
        this.view = view
    }

    fun deleteTask(masterFileDir: String, uuid: String) = delete { deleteTaskRepository.delete(masterFileDir, uuid) }

    fun deleteTask(masterFileDir: String, taskIds: IntArray) =
        delete { deleteTaskRepository.uuidsOf(taskIds).forEach { deleteTaskRepository.delete(masterFileDir, it) } }

    private fun delete(work: () -> Unit) {
        thread {
            try {
                work()
                handler.post { view?.showTaskDeleted() }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post { view?.showError(errorMessage) }
            }
        }
    }
}
