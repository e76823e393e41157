/*
 * Opens the task-detail screen's loading dialog, task editor and document dialogs through the
 * Navigation component, and routes each one's result to an observer the caller passes in.
 * setFragment must run before any show method, because the NavController is looked up lazily from
 * that fragment on first use and then kept. Each show method returns early if its destination is
 * already current. Otherwise it registers the observer with DialogHelper.observeResult under the
 * dialog's tag, then navigates.
 */
package com.garmevex.dictate.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.ui.dialog.ConfirmApproveRejectDialog
import com.garmevex.dictate.ui.dialog.RejectDocumentDialog
import com.garmevex.dictate.ui.dialog.SendBackDocumentDialog
import com.garmevex.dictate.ui.fragment.TaskEditorFragment
import com.garmevex.dictate.ui.fragment.TaskDetailDirections

class DialogNavigator:DialogNavigatorsBase, TaskDetailRouter {
    /**
     * Reading it before setFragment throws UninitializedPropertyAccessException, which surfaces on
     * the first show call.
     */
    private lateinit var _fragment: Fragment
    private val fragment: Fragment
        get() = _fragment
    /**
     * Resolved once and cached, so calling setFragment again after the first navigation does not
     * change which controller is used.
     */
    private val navController: NavController  by lazy{NavHostFragment.findNavController(fragment)}
    override fun setFragment(fragment: Fragment) {
        _fragment = fragment
    }

    override fun showLoadingDialog() {
        // This check stops repeated calls from stacking a second loading dialog on the back stack.
        if (navController.currentDestination?.id == R.id.loadingDialog) return
        navController.navigate(
            TaskDetailDirections.loadingDialog()
        )
    }

    override fun showTaskEditor(
        requestCode: Int,
        taskDetail: TaskDetail,
        lifecycleOwner: LifecycleOwner,
        observer: Observer<TaskDetail?>
    ) {
        if (navController.currentDestination?.id == R.id.taskEditorFragment) return
        // The observer is registered before navigating, so it is in place before the editor can
        // produce a result.
        DialogHelper.observeResult(navController,lifecycleOwner,observer, TaskEditorFragment.TAG)
        navController.navigate(
            TaskDetailDirections.taskEditor(requestCode,taskDetail)
        )
    }

    override fun showSendBackDialog(
        lastReason: String,
        lifecycleOwner: LifecycleOwner,
        observer: Observer<String?>
    ) {
        if (navController.currentDestination?.id == R.id.sendBackDocumentDialog) return
        DialogHelper.observeResult(navController,lifecycleOwner,observer, SendBackDocumentDialog.tag)
        navController.navigate(
            TaskDetailDirections.sendBackDocumentDialog(lastReason)
        )
    }

    override fun showConfirmApproveRejectDialog(
        reject: Boolean,
        lifecycleOwner: LifecycleOwner,
        observer: Observer<Boolean>
    ) {
        if (navController.currentDestination?.id == R.id.confirmApproveRejectDialog) return
        DialogHelper.observeResult(navController,lifecycleOwner,observer, ConfirmApproveRejectDialog.getTag())
        // The flag is inverted here: reject = true passes false to the action, and reject = false
        // passes true.
        navController.navigate(
            TaskDetailDirections.approveRejectDialog(!reject)
        )
    }

    override fun showRejectDocumentDialog(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<Boolean>
    ) {
        if (navController.currentDestination?.id == R.id.rejectDocumentDialog) return
        DialogHelper.observeResult(navController,lifecycleOwner,observer, RejectDocumentDialog.tag)
        navController.navigate(
            TaskDetailDirections.rejectDocument()
        )
    }
}
