/*
 * Opens the recorder's dialogs from whichever fragment attachFragment supplies, using that
 * fragment's NavController. When the attached fragment is itself a NavHostFragment, the tablet
 * graph's TabletDictateDirections are used; otherwise the phone graph's DictateDirections are
 * used. A few dialogs use DictateDirections in both cases. Each call that expects an answer
 * registers the caller's observer under the dialog's result key, and only then navigates.
 * attachFragment must be called first, and because the controller is lazy it stays bound to the
 * fragment seen at first use.
 */
package com.garmevex.dictate.navigation

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.DictateDirections
import com.garmevex.dictate.TabletDictateDirections
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.ui.dialog.CameraPhotoDialog
import com.garmevex.dictate.ui.dialog.CustomSubjectDialog
import com.garmevex.dictate.ui.dialog.DeleteRecordingDialog
import com.garmevex.dictate.ui.dialog.DocumentTypeDialog
import com.garmevex.dictate.ui.dialog.GroupDialog
import com.garmevex.dictate.ui.dialog.PermissionsDefaultDialog
import com.garmevex.dictate.ui.dialog.PriorityDialog
import com.garmevex.dictate.ui.dialog.RecorderTaskAttachmentDialog
import com.garmevex.dictate.ui.dialog.SubjectDialog
import com.garmevex.dictate.ui.fragment.RecorderFragment

class RecorderDialogNavigator : RecorderRouter {
    /**
     * Set by attachFragment. It is also the fragment that receives the file picker's activity
     * result.
     */
    private lateinit var hostFragment: Fragment

    /**
     * Given a NavHostFragment, NavHostFragment.findNavController returns that host's own
     * controller; otherwise it returns the controller of the nearest enclosing host.
     */
    private val navController by lazy {
        NavHostFragment.findNavController(hostFragment)
    }

    /**
     * Evaluated on every call, unlike the cached controller, so it reflects the fragment most
     * recently attached.
     */
    private fun isNavHostFragment() = hostFragment is NavHostFragment

    override fun attachFragment(fragment: Fragment) {
        hostFragment = fragment
    }

    override fun openSubjectDialog(
        uuid: String,
        lastUsedSubject: Subject?,
        medicalMode: Boolean,
        qrCodeEnabled: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Subject>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, SubjectDialog.resultKey())
        // Uses DictateDirections even when the host is a NavHostFragment.
        navController.navigate(DictateDirections.actionSubjectDialog(uuid, lastUsedSubject, medicalMode, qrCodeEnabled))
    }

    override fun openDocumentType(
        cx: Int,
        cy: Int,
        groupId: Int,
        selectedDocumentTypeId: Int,
        passiveMode: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Int>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, DocumentTypeDialog.resultKey())
        if (isNavHostFragment()) {
            // Both branches pass the same five arguments in the same order; only the generated
            // action differs with the host type.
            navController.navigate(
                TabletDictateDirections.recorderTabletToDocumentType(
                    cx,
                    cy,
                    groupId,
                    selectedDocumentTypeId,
                    passiveMode
                )
            )
        } else {
            navController.navigate(
                DictateDirections.actionRecorderToDocumentType(
                    cx,
                    cy,
                    groupId,
                    selectedDocumentTypeId,
                    passiveMode
                )
            )
        }
    }

    override fun openPriority(
        cx: Int,
        cy: Int,
        priorityValue: Int,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Int>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, PriorityDialog.resultKey())
        if (isNavHostFragment()) {
            // Both branches pass the same cx, cy and priorityValue.
            navController.navigate(TabletDictateDirections.recorderTabletToPriority(cx, cy, priorityValue))
        } else {
            navController.navigate(DictateDirections.actionRecorderToPriority(cx, cy, priorityValue))
        }
    }

    override fun openDeleteRecording(
        title: String,
        description: String,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Boolean>
    ) {
        // Outside recorderFragment the call does nothing: no observer is registered and no dialog
        // is shown.
        if (navController.currentDestination?.id == R.id.recorderFragment) {
            DialogHelper.observeResult(navController, viewLifecycleOwner, observer, DeleteRecordingDialog.resultKey())
            navController.navigate(DictateDirections.actionDeleteRecordingDialog(title, description))
        }
    }

    override fun openCameraPhoto(viewLifecycleOwner: LifecycleOwner, observer: Observer<Uri>) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, CameraPhotoDialog.resultKey())
        if (isNavHostFragment()) {
            navController.navigate(TabletDictateDirections.recorderTabletToCameraPhoto())
        } else {
            navController.navigate(DictateDirections.actionRecorderToCameraPhoto())
        }
    }

    override fun openCustomSubject(
        selectedSubject: Subject?,
        medicalMode: Boolean,
        qrCodeEnabled: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<CustomSubjectDialog.Companion.Action>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, CustomSubjectDialog.resultKey())
        if (isNavHostFragment()) {
            navController.navigate(
                TabletDictateDirections.tabletCustomSubjectDialog(
                    selectedSubject,
                    medicalMode,
                    qrCodeEnabled
                )
            )
        } else {
            navController.navigate(
                DictateDirections.actionCustomSubjectDialog(
                    selectedSubject,
                    medicalMode,
                    qrCodeEnabled
                )
            )
        }
    }

    override fun openPermissionsDefault(
        showOpenSettings: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Boolean>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, PermissionsDefaultDialog.resultKey())
        // Always uses DictateDirections, whatever the host type.
        navController.navigate(DictateDirections.actionPermissionsDefaultDialog(showOpenSettings))
    }

    override fun openGroup(
        cx: Int,
        cy: Int,
        groupId: Int,
        passiveMode: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Int>
    ) {
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, GroupDialog.resultKey())
        if (isNavHostFragment()) {
            // The generated directions take passiveMode before groupId, the reverse of this
            // method's parameter order, in both branches.
            navController.navigate(
                TabletDictateDirections.recorderTabletToGroup(
                    cx,
                    cy,
                    passiveMode,
                    groupId
                )
            )
        } else {
            navController.navigate(DictateDirections.actionRecorderToGroup(cx, cy, passiveMode, groupId))
        }
    }

    override fun openTaskAttachment(
        cx: Int,
        cy: Int,
        uuid: String,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<RecorderTaskAttachmentDialog.AttachmentAction>
    ) {
        // The only call in this class that passes repeat = true to observeResult.
        DialogHelper.observeResult(navController, viewLifecycleOwner, observer, RecorderTaskAttachmentDialog.resultKey(), repeat = true)
        if (isNavHostFragment()) {
            navController.navigate(
                TabletDictateDirections.recorderTabletTaskAttachmentDialog(
                    cx,
                    cy,
                    uuid
                )
            )
        } else {
            navController.navigate(DictateDirections.actionRecorderTaskAttachmentDialog(cx, cy, uuid))
        }
    }

    override fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"

        hostFragment.startActivityForResult(Intent.createChooser(intent, "Choose a file"),
                                              RecorderFragment.Companion.code)
    }
}
