package com.garmevex.dictate.ui.fragment.callback

/**
 * Events the home screen sends to its tabs. A tab that has nothing to do for one of them keeps
 * the empty body.
 */
interface ApprovalEvents {

    fun onRefreshRequested() {}

    fun showEmptyPlaceholder() {}
}
