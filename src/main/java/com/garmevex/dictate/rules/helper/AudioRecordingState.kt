package com.garmevex.dictate.rules.helper

/**
 * The recorder's mode. value is the ordinal: it is what the recorder broadcasts and what its
 * "EditType" extra carries back. A layer's type is the value of the mode it was recorded in
 * (RECORDING_MODE appends, INSERT_MODE inserts, OVERWRITE_MODE overwrites).
 */
enum class AudioRecordingState {
    IDLE_MODE,
    RECORDING_MODE,
    STOPPED_MODE,
    INSERT_MODE,
    OVERWRITE_MODE,
    PLAYBACK_MODE,
    SENDING_MODE;

    val value: Int get() = ordinal
}
