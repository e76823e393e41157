package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.interactor.mixer.builder.RecordingMixerInteractorBuilder
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.Priority
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.common.util.FeatureFlags
import io.realm.Realm
import io.realm.RealmResults
import javax.inject.Inject

/**
 * The drafts: the user's recordings saved on the device without sending. A draft can get another
 * priority, be discarded with its files, or be sent (mixed and handed to the upload).
 */
class DraftPresenter @Inject constructor(
    private val queueRepository: QueueRepository,
    private val mixerBuilder: RecordingMixerInteractorBuilder
) {

    interface DraftView {
        fun showPlaceholder()
        fun getFileDir(): String
        fun onRecordingMixError(abortCount: Int)
        fun onRecordingMixStarted(uuid: String)
        fun onRecordingMixedToUpload(uuid: String)
        fun onTaskQueueDeleted()
        fun onTasksEmpty()
        fun onTasksLoaded()
        fun opusComplexity(): OpusComplexity
        fun ready(): Boolean
        fun resumePresenter()
        fun showNoUser(invalidToken: Boolean)
    }

    private var view: DraftView? = null
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    var tasks: RealmResults<Task>? = null
        private set

    fun attachView(view: DraftView) {
        this.view = view
    }

    /** Shows the stored drafts; without a logged-in user the view is told so. */
    fun resume() {
        val view = view ?: return
        if (!view.ready()) return
        if (realm.loadValidUser() == null) {
            view.showNoUser(false)
            return
        }
        val tasks = queueRepository.draftTasks(realm)
        this.tasks = tasks
        if (tasks.isEmpty()) view.onTasksEmpty() else view.onTasksLoaded()
    }

    fun pause() {}

    fun destroy() {
        view = null
    }

    fun getTask(position: Int): Task? = tasks?.getOrNull(position)

    fun updatePriority(task: Task, priority: Priority) {
        val uuid = task.uuid ?: return
        queueRepository.updateDraftPriority(uuid, priority.value)
        resume()
    }

    /** Discards the draft with the files of its recording. */
    fun deleteTask(task: Task) {
        val view = view ?: return
        val uuid = task.uuid ?: return
        queueRepository.deleteDraft(uuid, view.getFileDir())
        view.onTaskQueueDeleted()
        resume()
    }

    /**
     * Sends the draft: its recording is mixed (as the recorder's send does) and goes to the upload;
     * one with nothing recorded is not sent.
     */
    fun sendTask(task: Task) {
        val view = view ?: return
        val uuid = task.uuid ?: return
        view.onRecordingMixStarted(uuid)
        if (queueRepository.queueDraft(uuid)) {
            mixerBuilder.mix(uuid, view.getFileDir(), FeatureFlags.uploadEncoding(), true,
                { this.view?.onRecordingMixError(it) }, {}, { this.view?.onRecordingMixedToUpload(uuid) })
        } else {
            view.onRecordingMixError(0)
        }
        resume()
    }
}
