package com.garmevex.dictate.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavController
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.ui.activity.BaseActivity
import com.garmevex.dictate.ui.dialog.TaskDraftDialog
import com.garmevex.dictate.ui.dialog.TaskEditorDialog
import com.garmevex.dictate.ui.fragment.CalendarFragment
import org.threeten.bp.LocalDate

/**
 * The app's router over the main NavController (HomeActivity's `router`, the screens'
 * `dialogHelper` / `navigator`). The other names the screens call lead to the same few moves.
 */
interface DialogHelper {
    fun attachActivity(activity: BaseActivity)
    fun openRecorder(
        recordingUuid: String?,
        skipRevealEffect: Boolean,
        restoringFromStartup: Boolean,
        draftEnabled: Boolean,
        medicalMode: Boolean,
        qrCodeEnabled: Boolean,
        confirmUploadEnabled: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Any?>
    )
    fun isOnHomeDestination(): Boolean
    fun navigateToAction(taskId: Int, forceAddAttachments: Boolean)
    fun navigateToHomeAction()
    fun openNoteEditor(fromRecorder: Boolean, oldNote: String, lifecycleOwner: LifecycleOwner, observer: Observer<String>)
    fun openTaskNote(title: String, description: String)
    fun openTaskOptions(fromRecorder: Boolean, taskId: Int, forceAddNote: Boolean)
    fun openCameraReaderDialog(fromSubjectList: Boolean, viewLifecycleOwner: LifecycleOwner, observer: Observer<String>)
    fun navigateUp(): Boolean
    fun navigateHome()
    fun openTaskDraft(
        cx: Int,
        cy: Int,
        priority: Int,
        canUpload: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<TaskDraftDialog.Companion.Action>
    )
    fun openDeleteTask(title: String, description: String, viewLifecycleOwner: LifecycleOwner, observer: Observer<Int>)
    fun openTaskHistory(viewLifecycleOwner: LifecycleOwner, observer: Observer<Any?>)
    fun openTaskEditor(
        cx: Int,
        cy: Int,
        priority: Int,
        taskUploaded: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<TaskEditorDialog.Companion.Result>
    )
    fun closeFragmentOverlay(): Boolean
    fun <T> clearSavedState(key: String)
    fun openSettings(viewLifecycleOwner: LifecycleOwner, observer: Observer<Any?>)
    fun navigateBack()
    fun openSubjectSelection(openedFromApproval: Boolean, taskId: Int)
    fun canGoBackFromMenu(): Boolean
    fun closeRecorderOverlay(): Boolean
    fun onAuthDismissed()
    fun openAuth(shouldStartReveal: Boolean, invalidToken: Boolean, callback: (() -> Unit)?)
    fun setNavController(controller: NavController?)
    fun openQueueTask(cx: Int, cy: Int, task: Task, viewLifecycleOwner: LifecycleOwner, observer: Observer<Int>)
    fun openCalendar(
        dateRange: ClosedRange<LocalDate>?,
        lifecycleOwner: LifecycleOwner,
        observer: Observer<CalendarFragment.CalendarRangeUpdated?>
    )

    /** Closes the dialog on top of the recorder host or the main host; false when none is open. */
    fun dismissDialog(): Boolean
    /** Removes the login screen after a login, running the callback showLogin was given. */
    fun dismissLogin()
    /** Styles the status bar for the destination about to open. */
    fun setDestination(destinationId: Int)

    fun attach(activity: BaseActivity) = attachActivity(activity)
    fun showLogin(invalid: Boolean, dismissKeyboard: Boolean, onDismiss: () -> Unit) =
        openAuth(dismissKeyboard, invalid, onDismiss)
    fun popOverlay(): Boolean = closeFragmentOverlay()
    fun isLastScreen(): Boolean = isOnHomeDestination()

    fun showAlert(title: String, message: String) = openTaskNote(title, message)
    fun showWarning(title: String, message: String) = openTaskNote(title, message)
    fun showMessage(title: String, message: String) = openTaskNote(title, message)
    fun showError(title: String, message: String) = openTaskNote(title, message)
    fun showErrorDialog(title: String, message: String) = openTaskNote(title, message)
    fun showInfoDialog(title: String, message: String) = openTaskNote(title, message)
    fun showDialog(title: String, message: String) = openTaskNote(title, message)

    /** Closes the dialog on top, else the screen that calls it (never the last one). */
    fun dismiss() { if (!dismissDialog() && !isLastScreen()) navigateBack() }
    fun back() { dismissDialog() }
    fun closeDialog() { dismissDialog() }
    fun dismissCurrent() { dismissDialog() }
    fun goBack() = navigateBack()
    fun popBackStack() = navigateBack()
    fun dismissWithResponse() = navigateBack()

    fun show(showMessage: Boolean, showLogin: Boolean) = openAuth(showMessage, showLogin, null)
    fun logout(showMessage: Boolean, invalidToken: Boolean) = openAuth(showMessage, invalidToken, null)
    fun navigateToSplashWithSuccessfully(showMessage: Boolean, invalidToken: Boolean) =
        openAuth(showMessage, invalidToken, null)
    fun handleInvalidToken() = openAuth(true, true, null)
    fun showNoUserDialog() = openAuth(true, false, null)
    fun handleNoUser() = openAuth(true, false, null)

    fun showNotes(fromRecorder: Boolean, taskId: Int, forceAddNote: Boolean) =
        openTaskOptions(fromRecorder, taskId, forceAddNote)
    fun openAttachments(taskId: Int, forceAddAttachments: Boolean) = navigateToAction(taskId, forceAddAttachments)
    fun showTaskDetails(openedFromApproval: Boolean, taskId: Int) = openSubjectSelection(openedFromApproval, taskId)
    fun openTask(animate: Boolean, taskId: Int) = openSubjectSelection(true, taskId)
    fun showCalendar(
        range: ClosedRange<LocalDate>?,
        owner: LifecycleOwner,
        observer: Observer<CalendarFragment.CalendarRangeUpdated?>
    ) = openCalendar(range, owner, observer)
    fun observeResult(fromRecorder: Boolean, owner: LifecycleOwner, block: (String) -> Unit) =
        openNoteEditor(fromRecorder, "", owner, Observer { block(it) })
    fun showConfirmation(title: String, message: String, owner: LifecycleOwner, observer: Observer<Int>) =
        openDeleteTask(title, message, owner, observer)
    fun showQueueTaskDialog(cx: Int, cy: Int, task: Task, owner: LifecycleOwner, observer: Observer<Int>) =
        openQueueTask(cx, cy, task, owner, observer)

    /**
     * Results travel back through the SavedStateHandle of the entry that opened a destination, under
     * the destination's key (its class name).
     */
    companion object {
        /**
         * Registers observer on the current entry's result under key, before the caller navigates.
         * A stale result is dropped first, and a delivered one is removed, so each result reaches
         * only the observer that asked for it, once; with repeat, each result the dialog gives while open.
         */
        fun <T> observeResult(navController: NavController, owner: LifecycleOwner, observer: Observer<T>, key: String, repeat: Boolean = false) {
            val handle = navController.currentBackStackEntry?.savedStateHandle ?: return
            observe(handle, owner, observer, key, repeat)
        }

        private fun <T> observe(handle: SavedStateHandle, owner: LifecycleOwner, observer: Observer<T>, key: String, repeat: Boolean) {
            handle.remove<T>(key)
            val liveData = handle.getLiveData<T>(key)
            liveData.observe(owner, object : Observer<T> {
                override fun onChanged(value: T) {
                    liveData.removeObserver(this)
                    handle.remove<T>(key)
                    observer.onChanged(value)
                    if (repeat) observe(handle, owner, observer, key, true)
                }
            })
        }

        /** Clears a stale result of the dialog about to open (its key is its class name). */
        fun show(fragment: Fragment, dialog: Fragment) = showDialog(fragment, dialog)

        fun showDialog(fragment: Fragment, dialog: Fragment) = showDialog(fragment, dialog.javaClass.name)

        fun showDialog(fragment: Fragment, name: String) {
            NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle?.remove<Any>(name)
        }

        /** Closes the dialog destination on top when it is the one named tag (its class name). */
        fun dismissDialog(fragment: Fragment, tag: String) {
            val navController = NavHostFragment.findNavController(fragment)
            val destination = navController.currentDestination as? DialogFragmentNavigator.Destination ?: return
            if (destination.className == tag) navController.popBackStack()
        }

        fun show(navigator: DialogHelper, owner: LifecycleOwner, observer: Observer<String>) =
            navigator.openCameraReaderDialog(true, owner, observer)

        fun clearResult(fragment: Fragment, key: String) = showDialog(fragment, key)

        fun clearFragmentTag(fragment: Fragment, tag: String) = showDialog(fragment, tag)
    }

    /** Returns to the login screen after the server refused the user's token. */
    object DialogShower {
        fun show(navigator: DialogHelper, showMessage: Boolean, showLogin: Boolean) =
            navigator.show(showMessage, showLogin)

        fun showLogin(navigator: DialogHelper, showMessage: Boolean, showLogin: Boolean) =
            navigator.show(showMessage, showLogin)
    }
}
