/*
 * Drives the activity's main navigation host. Each open or navigate call turns its arguments into
 * a generated direction or action id and hands it to one NavController, which is looked up lazily
 * from the navHost view. attachActivity must run before any other call, because the controller
 * lookup, the child-fragment lookup and the status-bar styling all read the lateinit activity.
 * Calls that expect an answer register the caller's observer through DialogHelper.observeResult
 * under the target's result key, and only then navigate. Sets of destination ids decide how back,
 * overlay and dismiss requests are handled. A second controller, set through setNavController,
 * takes part in landscape back handling and dialog dismissal.
 */
package com.garmevex.dictate.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.NavGraphDirections
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.ui.activity.BaseActivity
import com.garmevex.dictate.ui.dialog.AddTaskNoteDialog
import com.garmevex.dictate.ui.dialog.CameraReaderDialog
import com.garmevex.dictate.ui.dialog.DeleteTaskDialog
import com.garmevex.dictate.ui.dialog.QueueTaskDialog
import com.garmevex.dictate.ui.dialog.TaskDraftDialog
import com.garmevex.dictate.ui.dialog.TaskEditorDialog
import com.garmevex.dictate.ui.fragment.CalendarFragment
import com.garmevex.dictate.ui.fragment.RecorderContract
import com.garmevex.dictate.ui.fragment.RecorderFragment
import com.garmevex.dictate.ui.fragment.SettingsFragment
import com.garmevex.dictate.ui.fragment.TaskHistoryDirections
import com.garmevex.dictate.ui.fragment.TaskHistoryFragment
import com.garmevex.dictate.util.CaptureUtils
import com.garmevex.dictate.util.ClearableFragment
import com.garmevex.dictate.util.StatusBarColorHelper
import org.threeten.bp.LocalDate

class MainNavigator : DialogHelper {
    private lateinit var activity: BaseActivity

    /**
     * Null until setNavController supplies one, and null again after it is passed null;
     * navigateBack and dismissDialog consult it before the main controller.
     */
    private var secondaryNavController: NavController? = null
    /**
     * The listener is added once, on first access. That access can only happen after construction,
     * so destinationListener, declared further down, is already initialized when it is added.
     */
    private val navController by lazy {
        Navigation.findNavController(activity, R.id.navHost)
            .also { it.addOnDestinationChangedListener(destinationListener)
            }
    }

    /**
     * An id lookup in these sets is false when currentDestination is null, so with no destination
     * every check below takes its "not here" branch.
     */
    private val homeDestinations = setOf(
        R.id.homeFragment,
        R.id.authFragment
    )

    /**
     * While one of these screens is current, canGoBackFromMenu defers to the screen's
     * ClearableFragment state.
     */
    private val menuDestinations = setOf(
        R.id.settingsFragment,
        R.id.taskHistoryFragment,
        R.id.eulaFragment,
        R.id.signatureFragment,
        R.id.contactMailFragment
    )

    private val recorderDestinations = setOf(
        R.id.recorderFragment,
        R.id.oldRecorderFragment
    )

    private val subjectDetailDestinations = setOf(
        R.id.subjectDialog,
        R.id.taskHistoryFragment
    )

    /**
     * Holds the callback from the latest openAuth. It runs at most once, when the login screen is
     * left through onAuthDismissed or dismissLogin.
     */
    private var onDismissCallback: (() -> Unit)? = null

    override fun attachActivity(activity: BaseActivity) {
        this.activity = activity

        StatusBarColorHelper.applyStatusBarStyle(activity, null)
    }

    /**
     * Returns the screen on top of the main graph: the primary child of the activity's primary
     * NavHostFragment, or null when that host has no primary child.
     */
    private fun currentChildFragment(): Fragment? {
        return activity
            .supportFragmentManager
            .primaryNavigationFragment
            .let { it as NavHostFragment }
            .childFragmentManager
            .primaryNavigationFragment
    }

    override fun openRecorder(
        recordingUuid: String?,
        skipRevealEffect: Boolean,
        restoringFromStartup: Boolean,
        draftEnabled: Boolean,
        medicalMode: Boolean,
        qrCodeEnabled: Boolean,
        confirmUploadEnabled: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Any?>
    ) {
        // Already on the recorder: nothing is captured, no observer is registered and no second
        // copy is pushed. Only recorderFragment is checked here, not oldRecorderFragment.
        if (navController.currentDestination?.id == R.id.recorderFragment) return

        // Without a shown fragment and its view there is nothing to capture, so the recorder is
        // not opened at all.
        val currentFragment = currentChildFragment() ?: return
        val view = currentFragment.view ?: return

        // Snapshot of the current screen before switching to the recorder
        CaptureUtils.captureScreen(view)
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, RecorderFragment.resultKey())
        navController.navigate(
            NavGraphDirections.factory.globalRecorder(
                recordingUuid,
                skipRevealEffect = skipRevealEffect,
                restoringFromStartup = restoringFromStartup,
                draftEnabled = draftEnabled,
                medicalMode = medicalMode,
                qrCodeEnabled = qrCodeEnabled,
                confirmUploadEnabled = confirmUploadEnabled
            )
        )
    }

    /**
     * True for homeFragment and also for authFragment, so the login screen counts as home here.
     */
    override fun isOnHomeDestination() = navController.currentDestination?.id in homeDestinations

    override fun navigateToAction(taskId: Int, forceAddAttachments: Boolean) {
        navController.navigate(NavGraphDirections.factory.taskAttachments(taskId, forceAddAttachments))
    }

    override fun navigateToHomeAction() {
        navController.navigate(R.id.action_global_home)
    }

    override fun openNoteEditor(
        fromRecorder: Boolean,
        oldNote: String,
        lifecycleOwner: LifecycleOwner,
        observer: Observer<String>
    ) {
        DialogHelper.observeResult(navController, lifecycleOwner, observer, AddTaskNoteDialog.resultKey())
        navController.navigate(NavGraphDirections.factory.addTaskNotes(fromRecorder, oldNote))
    }

    override fun openTaskNote(title: String, description: String) {
        navController.navigate(NavGraphDirections.factory.warningDialog(title, description))
    }

    override fun openTaskOptions(fromRecorder: Boolean, taskId: Int, forceAddNote: Boolean) {
        navController.navigate(NavGraphDirections.factory.taskNotes(fromRecorder, taskId, forceAddNote))
    }

    override fun openCameraReaderDialog(
        fromSubjectList: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<String>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, CameraReaderDialog.resultKey())
        navController.navigate(NavGraphDirections.factory.globalCameraReader(fromSubjectList))
    }

    override fun navigateUp() = navController.navigateUp()

    override fun navigateHome() {
        // Pops everything above homeFragment and keeps homeFragment itself.
        navController.popBackStack(R.id.homeFragment, false)
    }

    override fun openTaskDraft(
        cx: Int,
        cy: Int,
        priority: Int,
        canUpload: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<TaskDraftDialog.Companion.Action>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, TaskDraftDialog.resultKey())
        navController.navigate(NavGraphDirections.factory.taskDraftDialog(cx, cy, priority, canUpload))
    }

    override fun openDeleteTask(
        title: String,
        description: String,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Int>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, DeleteTaskDialog.resultKey())
        navController.navigate(NavGraphDirections.factory.deleteTaskDialog(title, description))
    }

    override fun openTaskHistory(viewLifecycleOwner: LifecycleOwner, observer: Observer<Any?>) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, TaskHistoryFragment.resultKey())
        navController.navigate(NavGraphDirections.factory.taskHistory())
    }

    override fun openTaskEditor(
        cx: Int,
        cy: Int,
        priority: Int,
        taskUploaded: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<TaskEditorDialog.Companion.Result>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, TaskEditorDialog.resultKey())
        navController.navigate(NavGraphDirections.factory.taskEditorDialog(cx, cy, priority, taskUploaded))
    }

    /**
     * Returns true for either recorder destination, even when the shown fragment is not a
     * RecorderContract and close() is skipped. Any other destination returns false, leaving the
     * request to the caller.
     */
    override fun closeFragmentOverlay(): Boolean {
        if (navController.currentDestination?.id in recorderDestinations) {
            (currentChildFragment() as? RecorderContract)?.close()
            return true
        }

        return false
    }

    /**
     * Removes the key from the entry below the current screen, which is where this screen's
     * results are kept. Does nothing when there is no previous entry.
     */
    override fun <T> clearSavedState(key: String) {
        navController
            .previousBackStackEntry
            ?.savedStateHandle
            ?.remove<T>(key)
    }

    override fun openSettings(viewLifecycleOwner: LifecycleOwner, observer: Observer<Any?>) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, SettingsFragment.resultKey())
        navController.navigate(R.id.action_global_settings)
    }

    private val destinationListener = NavController.OnDestinationChangedListener { _, destination, _ ->
        StatusBarColorHelper.applyStatusBarStyle(activity, destination)
    }

    override fun navigateBack() {
        // In landscape the secondary controller is popped first, falling back to the main one
        if (activity.isLandscape()) {
            val secondaryController = secondaryNavController
            if (secondaryController != null) {
                if (!secondaryController.popBackStack()) navController.popBackStack()
                return
            }
        }
        // Reached in portrait, or in landscape when no secondary controller is set.
        navController.popBackStack()
    }

    override fun openSubjectSelection(openedFromApproval: Boolean, taskId: Int) {
        navController.navigate(NavGraphDirections.factory.taskDetail(openedFromApproval, taskId))
    }

    override fun canGoBackFromMenu(): Boolean {
        if (navController.currentDestination?.id in menuDestinations) {
            // Inside a menu screen the answer is true unless the shown fragment is a
            // ClearableFragment reporting isClearable(). A fragment of any other type counts as
            // not clearable, so it also gives true.
            return !((currentChildFragment() as? ClearableFragment)?.isClearable() ?: false)
        }

        return false
    }

    override fun closeRecorderOverlay(): Boolean {
        if (navController.currentDestination?.id in recorderDestinations) {
            (currentChildFragment() as? RecorderContract)?.onCompletion {
                navigateBack()
            }
            return true
        }

        return false
    }

    /**
     * Fires the stored callback only while the login screen is current, then clears it so that a
     * second call does nothing.
     */
    override fun onAuthDismissed() {
        if (navController.currentDestination?.id == R.id.authFragment) {
            onDismissCallback?.invoke()
            onDismissCallback = null
        }
    }

    override fun openAuth(
        shouldStartReveal: Boolean,
        invalidToken: Boolean,
        callback: (() -> Unit)?
    ) {
        // Stored before the duplicate check below, so a repeated request still replaces the
        // callback of a login screen that is already showing.
        onDismissCallback = callback

        // The reveal starts from the centre of the current screen's view; for example, a 1080 by
        // 1920 view gives (540, 960). With no fragment or no view, the pair falls back to (-1,
        // -1).
        val (cx, cy) = currentChildFragment()?.view?.let {
            it.width / 2 to it.height / 2
        } ?: -1 to -1

        // A login screen already showing isn't opened a second time (each resume's sync asks again).
        if (navController.currentDestination?.id == R.id.authFragment) return
        navController.navigate(NavGraphDirections.factory.globalAuth(cx, cy, shouldStartReveal, invalidToken))
    }

    override fun setNavController(controller: NavController?) {
        secondaryNavController = controller
    }

    override fun openQueueTask(
        cx: Int,
        cy: Int,
        task: Task,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Int>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, QueueTaskDialog.resultKey())
        navController.navigate(NavGraphDirections.factory.queueTaskDialog(cx, cy, task))
    }

    override fun openCalendar(
        dateRange: ClosedRange<LocalDate>?,
        lifecycleOwner: LifecycleOwner,
        observer: Observer<CalendarFragment.CalendarRangeUpdated?>
    ) {
        DialogHelper.observeResult(navController, lifecycleOwner, observer, CalendarFragment.resultKey())
        // A null range passes null for both start and end. This uses TaskHistoryDirections rather
        // than the global NavGraphDirections used elsewhere.
        navController.navigate(
            TaskHistoryDirections.calendar(
                dateRange?.start,
                dateRange?.endInclusive
            )
        )
    }

    override fun dismissDialog(): Boolean {
        // The recorder host beside the lists (landscape) is looked at first, as in navigateBack.
        val controller = listOfNotNull(secondaryNavController, navController)
            .firstOrNull { it.currentDestination is DialogFragmentNavigator.Destination } ?: return false
        // Returns false when neither controller shows a dialog; otherwise returns the result of
        // popping that dialog.
        return controller.popBackStack()
    }

    override fun dismissLogin() {
        // Runs before the pop, because afterwards authFragment is no longer current and
        // onAuthDismissed would skip the callback.
        onAuthDismissed()
        // The inclusive pop removes authFragment itself together with anything above it.
        navController.popBackStack(R.id.authFragment, true)
    }

    override fun setDestination(destinationId: Int) {
        // Styles the status bar for a destination without navigating. findNode yields null for an
        // id that is not in the graph, the same null that attachActivity passes.
        StatusBarColorHelper.applyStatusBarStyle(activity, navController.graph.findNode(destinationId))
    }
}
