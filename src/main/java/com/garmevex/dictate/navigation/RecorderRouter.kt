/*
 * Declares the recorder's dialogs beyond those of AttachmentRouter. Apart from attachFragment and
 * openFilePicker, each open call takes a lifecycle owner and an observer typed to the dialog's
 * answer: a Subject, an id, a Uri, a Boolean or an action.
 */
package com.garmevex.dictate.navigation

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.garmevex.dictate.presentation.router.AttachmentRouter
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.ui.dialog.CustomSubjectDialog
import com.garmevex.dictate.ui.dialog.RecorderTaskAttachmentDialog

/**
 * Dialogs opened from the recorder screen (phone graph or tablet host). The Int arguments land in
 * the directions' arguments in this order: the reveal centre (cx, cy) first.
 */
interface RecorderRouter : AttachmentRouter {
    fun attachFragment(fragment: Fragment)
    /**
     * Passes a nullable last-used subject, while the observer's Subject is non-null.
     */
    fun openSubjectDialog(
        uuid: String,
        lastUsedSubject: Subject?,
        medicalMode: Boolean,
        qrCodeEnabled: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Subject>
    )
    /**
     * Takes both a groupId and the selected document type id, and the observer's Int is the chosen
     * value.
     */
    fun openDocumentType(
        cx: Int,
        cy: Int,
        groupId: Int,
        selectedDocumentTypeId: Int,
        passiveMode: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<Int>
    )
    /**
     * Takes the reveal centre first, then the current priority, and the observer gets an Int.
     */
    fun openPriority(cx: Int, cy: Int, priorityValue: Int, viewLifecycleOwner: LifecycleOwner, observer: Observer<Int>)
    fun openDeleteRecording(title: String, description: String, viewLifecycleOwner: LifecycleOwner, observer: Observer<Boolean>)
    fun openCameraPhoto(viewLifecycleOwner: LifecycleOwner, observer: Observer<Uri>)
    /**
     * The observer gets a CustomSubjectDialog action, not a Subject as in openSubjectDialog.
     */
    fun openCustomSubject(
        selectedSubject: Subject?,
        medicalMode: Boolean,
        qrCodeEnabled: Boolean,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<CustomSubjectDialog.Companion.Action>
    )
    fun openPermissionsDefault(showOpenSettings: Boolean, viewLifecycleOwner: LifecycleOwner, observer: Observer<Boolean>)
    fun openGroup(cx: Int, cy: Int, groupId: Int, passiveMode: Boolean, viewLifecycleOwner: LifecycleOwner, observer: Observer<Int>)
    fun openTaskAttachment(
        cx: Int,
        cy: Int,
        uuid: String,
        viewLifecycleOwner: LifecycleOwner,
        observer: Observer<RecorderTaskAttachmentDialog.AttachmentAction>
    )
    /**
     * Takes no observer, so its result does not come back through this call.
     */
    fun openFilePicker()
}
