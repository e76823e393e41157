package com.garmevex.dictate.ui.fragment.callback

/**
 * The tab bar of the home screen, as its tabs see it.
 */
interface TasksTabInterface {

    fun updateDraftCount(count: Int)

    fun updateTaskCount(count: Int)

    fun onUploadStatus(isLast: Boolean)

    fun setTabsLocked(locked: Boolean)
}
