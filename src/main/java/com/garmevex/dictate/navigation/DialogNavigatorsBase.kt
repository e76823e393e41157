/*
 * Declares the approval screen's dialogs. Apart from setFragment and showLoadingDialog, each call
 * takes a lifecycle owner and an observer typed to that dialog's answer.
 */
package com.garmevex.dictate.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.garmevex.dictate.rules.domain.model.TaskDetail

/**
 * The dialogs of the task-detail (approval) screen.
 */
interface DialogNavigatorsBase {
    fun setFragment(fragment: Fragment)
    fun showLoadingDialog()
    /**
     * The answer is a nullable TaskDetail, while the confirmation dialogs answer with a non-null
     * Boolean.
     */
    fun showTaskEditor(requestCode: Int, taskDetail: TaskDetail, lifecycleOwner: LifecycleOwner, observer: Observer<TaskDetail?>)
    fun showSendBackDialog(lastReason: String, lifecycleOwner: LifecycleOwner, observer: Observer<String?>)
    fun showConfirmApproveRejectDialog(reject: Boolean, lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>)
    fun showRejectDocumentDialog(lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>)
}
