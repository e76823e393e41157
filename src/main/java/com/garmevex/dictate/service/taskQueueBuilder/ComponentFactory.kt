package com.garmevex.dictate.service.taskQueueBuilder

import com.garmevex.dictate.rules.helper.AudioRecordingState

/**
 * The owner of a TaskQueueBuilder (RecorderService): where the builder writes its takes and whom
 * it tells how a take ended.
 */
interface ComponentFactory {
    /** The recordings folder. */
    fun getFileDir(): String

    /** The take could not go on (no storage left, or the recorder failed to start) in this mode. */
    fun onRecordingStopped(audioRecordingState: AudioRecordingState)

    /** The recorder failed while recording. */
    fun onRecordingError()

    /** The take ended (stopped, or its time ran out: notify). */
    fun onRecordingFinished(notify: Boolean)

    fun notifyException(e: Exception)
}
