/*
 * Maps a playback error extra code to a string resource: Int.MIN_VALUE and timeouts get fixed
 * messages, and every other code defers to elseHandler.
 */
package com.garmevex.dictate.ui.fragment

import android.media.MediaPlayer
import com.garmevex.cappagh.dictate.R

class PlaybackErrorResolver(private val code: Int) {
    fun resolveErrorString(
        elseHandler: () -> Int
    ): Int {
        return when (code) {
            Int.MIN_VALUE -> R.string.no_internet_playback_error
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> R.string.time_out_playback_error
            else -> elseHandler()
        }
    }
}
