/*
 * Default methods that map the task-detail screen's calls onto the dialogs, wrapping each plain
 * lambda in an Observer.
 */
package com.garmevex.dictate.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garmevex.dictate.rules.domain.model.TaskDetail

/**
 * The task-detail screen's names for the dialogs of DialogNavigatorsBase.
 */
interface TaskDetailRouter : DialogNavigatorsBase {
    fun attachView(fragment: Fragment) = setFragment(fragment)

    fun observeResult(owner: Fragment, block: (Boolean) -> Unit) =
        showRejectDocumentDialog(owner, Observer { block(it) })

    /**
     * The dialog gets the negation of approve: true passes false, and false passes true.
     */
    fun confirmApproveReject(approve: Boolean, owner: Fragment, block: (Boolean) -> Unit) =
        showConfirmApproveRejectDialog(!approve, owner, Observer { block(it) })

    /**
     * Shows the loading dialog; no result is observed.
     */
    fun notifyUpdating() = showLoadingDialog()

    fun sendBack(oldReason: String, owner: Fragment, block: (String?) -> Unit) =
        showSendBackDialog(oldReason, owner, Observer { block(it) })

    /**
     * Null editor results are dropped, so block runs only with an edited TaskDetail.
     */
    fun openEditor(taskId: Int, taskDetail: TaskDetail, owner: Fragment, block: (TaskDetail) -> Unit) =
        showTaskEditor(taskId, taskDetail, owner, Observer { it?.let(block) })
}
