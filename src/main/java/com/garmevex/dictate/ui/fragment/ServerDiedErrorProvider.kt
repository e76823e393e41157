/*
 * Fallback for PlaybackErrorResolver that returns the server-died playback error string.
 */
package com.garmevex.dictate.ui.fragment

import com.garmevex.cappagh.dictate.R

object ServerDiedErrorProvider : () -> Int {
    override fun invoke(): Int = R.string.server_died_playback_error
}
