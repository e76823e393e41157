/*
 * Returns the unknown playback error string id when invoked.
 */
package com.garmevex.dictate.ui.activity

import com.garmevex.cappagh.dictate.R

object UnknownPlaybackErrorResource {

    operator fun invoke(): Int = R.string.unknown_playback_error
}
