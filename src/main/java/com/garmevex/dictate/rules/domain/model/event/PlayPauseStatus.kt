package com.garmevex.dictate.rules.domain.model.event

/** Playback state of a task, stored on it as value (the ordinal). */
enum class PlayPauseStatus {
    INIT, BUFFERING, PAUSED, PLAYING, PLAYBACK_ERROR;

    val value: Int get() = ordinal
}
