package com.garmevex.dictate.ui.fragment.callback

import com.garmevex.dictate.rules.domain.model.Task

/**
 * Playback of the tasks in the lists, run by the host activity.
 */
interface TasksInterface {

    fun togglePlayback(page: Int, position: Int, task: Task)

    fun seekTo(progress: Float)

    /**
     * Returns a request that asks for the current playback position and hands it to the listener
     * once.
     */
    fun fetchPlaybackMetadata(): ((Double) -> Unit) -> Unit

    fun stopPlayback()

    fun reloadTasks()
}
