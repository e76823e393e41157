package com.garmevex.dictate.ui.fragment.callback

/**
 * Passes an item event (a task id and a playback position) down to the tabs that show the task.
 * A tab that has nothing to do with it keeps the empty body.
 */
interface ApprovalTabsHost {

    fun dispatchItemEvent(taskId: Int, position: Int) {}
}
