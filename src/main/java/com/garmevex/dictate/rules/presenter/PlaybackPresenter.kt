package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.repository.PlaybackRepository
import javax.inject.Inject

/**
 * PlaybackService's rules: whether the user may play, and the play state of the task it plays.
 */
class PlaybackPresenter @Inject constructor(private val playbackRepository: PlaybackRepository) {

    /** The task the service plays, or -1 for none. */
    private var taskId: Int = -1

    fun setTaskId(id: Int) {
        taskId = id
    }

    fun checkUserCanPlayback(callback: (Boolean) -> Unit) {
        callback(playbackRepository.loadUserCanPlayback())
    }

    /** Stores the status on the task being played; with no task there is nothing to store. */
    fun updateTask(status: PlayPauseStatus) {
        if (taskId != -1) {
            playbackRepository.storePlayPauseStatus(taskId, status.value)
        }
    }

    /** Playback has ended without a task: the task played goes back to INIT, so it plays again from its start. */
    fun invalidate(callback: () -> Unit) {
        updateTask(PlayPauseStatus.INIT)
        taskId = -1
        callback()
    }
}
