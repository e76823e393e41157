/*
 * Loads a task's notes on a background thread and keeps taskNotes as the server notes followed by
 * the drafts. Each finished request posts its result to the main looper, where the lists change
 * and the view is told only if it reports ready(); a 401 goes to notifyInvalidToken without that
 * check. Sends go to the task id last given to loadData, which is -1 before any load.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskNote
import com.garmevex.dictate.rules.domain.model.TaskNoteDraft
import com.garmevex.dictate.rules.domain.model.TaskNoteDraftStatus
import com.garmevex.dictate.rules.domain.repository.TaskNotesRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import java.util.Date
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * A task's notes: those on the server, then the notes being sent or that failed to send (drafts),
 * which can be sent again.
 */
class TaskNotesPresenter @Inject constructor(private val taskNotesRepository: TaskNotesRepository) {

    interface TaskNotesView {
        fun ready(): Boolean
        fun onTaskNoteSent()
        fun onError(errorMessage: ErrorMessage, firstLoad: Boolean)
        fun onSendTaskNoteError(errorMessage: ErrorMessage)
        fun notifyInvalidToken()
        /** failedLoading: there are no notes to show. */
        fun onTaskNotesLoaded(scrollToBottom: Boolean, failedLoading: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: TaskNotesView? = null
    private var taskId = -1
    /**
     * Stays false until a load succeeds, so the first successful load scrolls to the bottom and
     * any error before it counts as a first-load error.
     */
    private var loaded = false
    private var storedNotes = listOf<TaskNote>()
    private val drafts = mutableListOf<TaskNote>()
    private var nextDraftId = 1

    /**
     * Server notes come first and drafts last, and resendTaskNote(pos) indexes into this list.
     * With 3 server notes and 2 drafts, positions 3 and 4 are the drafts.
     */
    var taskNotes: List<TaskNote> = emptyList()
        private set

    fun attachView(view: TaskNotesView) {
        this.view = view
    }

    fun loadData(taskId: Int) {
        this.taskId = taskId
        thread {
            try {
                val notes = taskNotesRepository.fetchNotes(taskId)
                handler.post {
                    val firstLoad = !loaded
                    loaded = true
                    storedNotes = notes
                    // Drafts survive a reload, so a note that is still sending or has failed stays
                    // at the end of the refreshed list.
                    taskNotes = storedNotes + drafts
                    if (view?.ready() == true) view?.onTaskNotesLoaded(firstLoad, taskNotes.isEmpty())
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (errorMessage.statusCode == 401) view?.notifyInvalidToken()
                    else if (view?.ready() == true) view?.onError(errorMessage, !loaded)
                }
            }
        }
    }

    /** Shows the note as "sending" at once and sends it. */
    fun sendTaskNote(content: String) {
        val note = TaskNote(content, Date(), taskNotesRepository.loadUser(), TaskNoteDraft(nextDraftId++))
        drafts += note
        taskNotes = storedNotes + drafts
        // The new draft is always last, so scrolling to the bottom shows it; failedLoading is
        // false because the list holds at least this draft.
        if (view?.ready() == true) view?.onTaskNotesLoaded(true, false)
        send(note)
    }

    /** Sends again the note at this position, if its sending failed. */
    fun resendTaskNote(pos: Int) {
        val note = taskNotes.getOrNull(pos) ?: return
        val draft = note.draft ?: return
        // Only a failed draft is sent again, so a note that is still uploading is not sent twice.
        if (draft.status != TaskNoteDraftStatus.ERROR.value) return
        draft.status = TaskNoteDraftStatus.UPLOADING.value
        if (view?.ready() == true) view?.onTaskNotesLoaded(false, false)
        send(note)
    }

    private fun send(note: TaskNote) {
        // The id is read now, so a later loadData for another task does not redirect this note.
        val id = taskId
        val content = note.content ?: ""
        thread {
            try {
                val sent = taskNotesRepository.sendNote(id, content)
                handler.post {
                    // The server's copy takes the draft's place after the stored notes; the view
                    // hears of it through onTaskNoteSent, not onTaskNotesLoaded.
                    drafts.remove(note)
                    storedNotes = storedNotes + sent
                    taskNotes = storedNotes + drafts
                    if (view?.ready() == true) view?.onTaskNoteSent()
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    // The ERROR status is what lets resendTaskNote retry this note; taskNotes
                    // holds this same note, so the new status shows once the list is redrawn.
                    note.draft?.status = TaskNoteDraftStatus.ERROR.value
                    if (errorMessage.statusCode == 401) view?.notifyInvalidToken()
                    else if (view?.ready() == true) view?.onSendTaskNoteError(errorMessage)
                }
            }
        }
    }
}
