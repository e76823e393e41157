/*
 * Inflates nav_graph and nav_recorder_tablet with bare navigators and checks every generated or
 * raw action against the graph. For each action it checks the destination reached from the screen
 * that uses it. The check looks up the source node and its action by id, then compares the
 * destination id. Because NavDestination.getAction falls back to the parent graph, global actions
 * are checked from the home node. Argument values passed to the directions builders are arbitrary,
 * since only actionId is read.
 */
package com.garmevex.dictate.navigation

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDestination
import androidx.navigation.NavDirections
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavInflater
import androidx.navigation.Navigator
import androidx.navigation.NavigatorProvider
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.DialogActions
import com.garmevex.dictate.DictateDirections
import com.garmevex.dictate.NavGraphDirections
import com.garmevex.dictate.TabletDictateDirections
import com.garmevex.dictate.ui.fragment.SettingsFragmentDirections
import com.garmevex.dictate.ui.fragment.TaskAttachmentFragmentDirections
import com.garmevex.dictate.ui.fragment.TaskDetailDirections
import com.garmevex.dictate.ui.fragment.TaskHistoryDirections
import com.garmevex.dictate.ui.fragment.UserManualDirections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every action the directions classes build leads, from the screen that uses it, to its screen. */
@RunWith(RobolectricTestRunner::class)
class NavigationGraphTest {
    private class Plain(private val name: String) : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(name)
    }

    /**
     * A fresh provider for each inflation: NavGraphNavigator handles the navigation tags, and the
     * two Plain navigators handle the fragment and dialog tags.
     */
    private fun inflate(graphId: Int): NavGraph {
        val provider = NavigatorProvider()
        provider.addNavigator(NavGraphNavigator(provider))
        provider.addNavigator("fragment", Plain("fragment"))
        provider.addNavigator("dialog", Plain("dialog"))
        return NavInflater(RuntimeEnvironment.getApplication(), provider).inflate(graphId)
    }

    /**
     * The !! throws if the source screen or the action is missing from the graph; otherwise the
     * action's destination must equal to.
     */
    private fun NavGraph.leads(from: Int, directions: NavDirections, to: Int) =
        assertEquals(to, findNode(from)!!.getAction(directions.actionId)!!.destinationId)

    /**
     * Used for actions that have no directions builder, where an id alone is enough.
     */
    private fun action(id: Int) = ActionOnlyNavDirections(id)

    @Test
    fun mainGraphStartsAtHomeAndHoldsEveryAction() = with(inflate(R.navigation.nav_graph)) {
        // The graph must open on the home screen.
        assertEquals(R.id.homeFragment, startDestinationId)
        val home = R.id.homeFragment
        // A global action that leads back to the screen it is used from.
        leads(home, action(R.id.action_global_home), home)
        leads(home, action(R.id.action_global_settings), R.id.settingsFragment)
        leads(home, NavGraphDirections.globalRecorder("u"), R.id.recorderFragment)
        // Global actions from NavGraphDirections are found from home only through the parent-graph
        // fallback, so a screen that is not in this graph would make the lookup fail.
        leads(home, NavGraphDirections.globalAuth(1, 2, true, false), R.id.authFragment)
        leads(home, NavGraphDirections.globalCameraReader(true), R.id.cameraReaderDialog)
        leads(home, NavGraphDirections.globalContactMail(true, null), R.id.contactMailFragment)
        leads(home, NavGraphDirections.globalSignature(true), R.id.signatureFragment)
        leads(home, NavGraphDirections.taskAttachments(1, true), R.id.taskAttachmentsFragment)
        leads(home, NavGraphDirections.taskDetail(true, 1), R.id.taskDetailFragment)
        leads(home, NavGraphDirections.taskHistory(), R.id.taskHistoryFragment)
        leads(home, NavGraphDirections.taskNotes(false, 1, true), R.id.taskNotesFragment)
        leads(home, NavGraphDirections.addTaskNotes(false, ""), R.id.addTaskNoteDialog)
        leads(home, NavGraphDirections.queueTaskDialog(1, 2, null), R.id.queueTaskDialog)
        leads(home, NavGraphDirections.taskDraftDialog(1, 2, 1, true), R.id.taskDraftDialog)
        leads(home, NavGraphDirections.taskEditorDialog(1, 2, 1, true), R.id.taskEditorDialog)
        leads(home, NavGraphDirections.deleteTaskDialog("t", "d"), R.id.deleteTaskDialog)
        leads(home, NavGraphDirections.warningDialog("t", "d"), R.id.warningDialog)
        // Actions kept on the auth screen itself, which are not found from other screens.
        val auth = R.id.authFragment
        leads(auth, action(R.id.action_auth_to_signature), R.id.signatureFragment)
        leads(auth, action(R.id.action_auth_to_eula), R.id.eulaFragment)
        leads(auth, action(R.id.action_auth_to_contactMail), R.id.contactMailFragment)
        leads(auth, DialogActions.recoveryPasswordAction(), R.id.recoveryPasswordDialog)
        val settings = R.id.settingsFragment
        // The priority, group and document type dialogs can be reached from settings here and from
        // the recorder below, through different actions.
        leads(settings, SettingsFragmentDirections.actionToDocumentType(1, 2, 3, 4, true), R.id.documentTypeDialog)
        leads(settings, SettingsFragmentDirections.actionToGroup(1, 2, true), R.id.groupDialog)
        leads(settings, SettingsFragmentDirections.actionToPriority(1, 2, 3), R.id.priorityDialog)
        leads(settings, SettingsFragmentDirections.actionToAbout(), R.id.aboutFragment)
        leads(settings, SettingsFragmentDirections.actionToUserManualList(), R.id.userManualListFragment)
        leads(settings, SettingsFragmentDirections.actionToRegisterSecurityPin(), R.id.registerSecurityPinFragment)
        // One action for each of these screens, each checked from the screen that owns it.
        leads(R.id.aboutFragment, action(R.id.action_about_to_openSource), R.id.openSourceFragment)
        leads(R.id.userManualListFragment, UserManualDirections.pdfViewer("p", "n"), R.id.pdfViewerFragment)
        leads(R.id.taskHistoryFragment, TaskHistoryDirections.calendar(null, null), R.id.calendarFragment)
        leads(R.id.taskAttachmentsFragment, TaskAttachmentFragmentDirections.toCameraPhoto(), R.id.cameraPhotoDialog)
        leads(R.id.taskAttachmentsFragment, action(R.id.action_task_attachments_to_image_viewer), R.id.imageViewerFragment)
        // The task detail screen's own dialogs and its path to the task editor.
        val detail = R.id.taskDetailFragment
        leads(detail, TaskDetailDirections.loadingDialog(), R.id.loadingDialog)
        leads(detail, TaskDetailDirections.approveRejectDialog(true), R.id.confirmApproveRejectDialog)
        leads(detail, TaskDetailDirections.rejectDocument(), R.id.rejectDocumentDialog)
        leads(detail, TaskDetailDirections.sendBackDocumentDialog(""), R.id.sendBackDocumentDialog)
        leads(detail, action(R.id.action_task_detail_to_task_editor), R.id.taskEditorFragment)
        // Recorder actions in the main graph, including the dialogs shared with settings.
        val recorder = R.id.recorderFragment
        leads(recorder, DictateDirections.actionRecorderToPriority(1, 2, 3), R.id.priorityDialog)
        leads(recorder, DictateDirections.actionRecorderToGroup(1, 2, true), R.id.groupDialog)
        leads(recorder, DictateDirections.actionRecorderToDocumentType(1, 2, 3, 4, true), R.id.documentTypeDialog)
        leads(recorder, DictateDirections.actionRecorderToCameraPhoto(), R.id.cameraPhotoDialog)
        leads(recorder, DictateDirections.actionRecorderTaskAttachmentDialog(1, 2, "u"), R.id.recorderTaskAttachmentDialog)
        leads(recorder, DictateDirections.actionDeleteRecordingDialog("t", "d"), R.id.deleteRecordingDialog)
        leads(recorder, DictateDirections.actionPermissionsDefaultDialog(true), R.id.permissionsDefaultDialog)
        leads(recorder, DictateDirections.actionSubjectDialog("u", null, true, true), R.id.subjectDialog)
        // A chain: the custom subject dialog is opened from the subject dialog, which is itself a
        // destination.
        leads(R.id.subjectDialog, DictateDirections.actionCustomSubjectDialog(null, true, true), R.id.customSubjectDialog)
    }

    @Test
    fun tabletRecorderGraphHoldsTheRecorderDialogs() = with(inflate(R.navigation.nav_recorder_tablet)) {
        val recorder = R.id.recorderFragment
        assertEquals(recorder, startDestinationId)
        // The tablet graph has its own action ids for the shared dialogs.
        leads(recorder, TabletDictateDirections.recorderTabletToPriority(1, 2, 3), R.id.priorityDialog)
        leads(recorder, TabletDictateDirections.recorderTabletToGroup(1, 2, true), R.id.groupDialog)
        leads(recorder, TabletDictateDirections.recorderTabletToDocumentType(1, 2, 3, 4, true), R.id.documentTypeDialog)
        leads(recorder, TabletDictateDirections.recorderTabletToCameraPhoto(), R.id.cameraPhotoDialog)
        leads(recorder, TabletDictateDirections.recorderTabletTaskAttachmentDialog(1, 2, "u"), R.id.recorderTaskAttachmentDialog)
        // Phone-side DictateDirections actions must also resolve in the tablet graph, because they
        // share action ids.
        leads(recorder, DictateDirections.actionDeleteRecordingDialog("t", "d"), R.id.deleteRecordingDialog)
        leads(recorder, DictateDirections.actionPermissionsDefaultDialog(true), R.id.permissionsDefaultDialog)
        leads(recorder, DictateDirections.actionSubjectDialog("u", null, true, true), R.id.subjectDialog)
        // The custom subject dialog uses a tablet action here, unlike the main graph.
        leads(R.id.subjectDialog, TabletDictateDirections.tabletCustomSubjectDialog(null, true, true), R.id.customSubjectDialog)
    }
}
