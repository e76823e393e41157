/*
 * Fallback for PlaybackErrorResolver that returns the unknown playback error string.
 */
package com.garmevex.dictate.ui.fragment

import com.garmevex.cappagh.dictate.R

object UnknownPlaybackErrorProvider : () -> Int {
    override fun invoke(): Int = R.string.unknown_playback_error
}
