package com.garmevex.dictate.task.adapter

/**
 * Gives a task row a way to ask for the current playback position.
 */
interface HistoryCallback {

    /**
     * Returns a request that asks for the current playback position and hands it to the listener
     * once.
     */
    fun playbackProgressFetcher(): ((Double) -> Unit) -> Unit
}
