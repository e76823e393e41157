/*
 * Returns the server-died playback error string id when invoked.
 */
package com.garmevex.dictate.ui.activity

import com.garmevex.cappagh.dictate.R

object ServerDiedPlaybackErrorResource {

    operator fun invoke() = R.string.server_died_playback_error
}
