package com.garmevex.dictate.ui.fragment

/**
 * What the navigator asks of the recorder screen it shows.
 */
interface RecorderContract {
    /** The back press: the recorder saves, discards or asks before it closes. */
    fun close()

    /** Ends the running take, then runs done. */
    fun onCompletion(done: () -> Unit)
}
