package com.garmevex.dictate.ui.activity

import android.media.MediaPlayer
import com.garmevex.cappagh.dictate.R

/**
 * Maps a MediaPlayer error code to a string resource. Unknown codes are passed to the caller's
 * fallback.
 */
class PlaybackErrorResource(private val errorCode: Int) {

    /**
     * [resolveErrorResource] evaluates some error codes. If not found, it evaluates the [elseHandler] otherwise
     */
    fun resolveErrorResource(elseHandler: () -> Int): Int = when (errorCode) {
        MediaPlayer.MEDIA_ERROR_TIMED_OUT -> R.string.time_out_playback_error
        ERROR_NO_INTERNET_CONNECTION -> R.string.no_internet_playback_error
        else -> elseHandler()
    }

    companion object {
        // We use the normal range of MediaPlayer error codes adding a constant for no internet error
        private const val ERROR_NO_INTERNET_CONNECTION =
            Int.MIN_VALUE
    }
}
