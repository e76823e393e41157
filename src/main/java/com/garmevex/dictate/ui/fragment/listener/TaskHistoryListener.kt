package com.garmevex.dictate.ui.fragment.listener

/**
 * Told by the history list when a row at the end of a page is bound, so the next page can load.
 */
interface TaskHistoryListener {

    fun onPageReached(position: Int)
}
