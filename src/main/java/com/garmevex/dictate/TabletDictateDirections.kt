/*
 * Builds navigation directions for the tablet recorder screen, matching DictateDirections but with
 * tablet action ids. Each companion factory wraps its arguments in a private data class
 * implementing NavDirections, which packs them into a fresh Bundle whenever arguments is read. The
 * Bundle keys are the same strings DictateDirections uses, so a destination reading them gets the
 * same layout from either set. The task attachment direction reuses the action id
 * action_recorder_task_attachment_dialog rather than a tablet-specific one.
 */
package com.garmevex.dictate

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Subject
import java.io.Serializable

/**
 * Not instantiable; callers use the TabletDirectionsFactory companion.
 */
class TabletDictateDirections private constructor() {

    companion object TabletDirectionsFactory {
        fun recorderTabletToPriority(cx: Int, cy: Int, priorityValue: Int): NavDirections =
            ActionRecorderTabletToPriority(cx, cy, priorityValue)

        /**
         * selectedGroupId defaults to -1, which is written to the Bundle as SelectedGroupId like
         * any caller-given value.
         */
        fun recorderTabletToGroup(cx: Int, cy: Int, groupDialogPassiveMode: Boolean, selectedGroupId: Int = -1): NavDirections =
            ActionRecorderTabletToGroup(cx, cy, groupDialogPassiveMode, selectedGroupId)

        fun recorderTabletToDocumentType(
            cx: Int,
            cy: Int,
            groupId: Int,
            selectedDocumentTypeId: Int,
            documentTypeDialogPassiveMode: Boolean,
        ): NavDirections =
            ActionRecorderTabletToDocumentType(
                cx,
                cy,
                groupId,
                selectedDocumentTypeId,
                documentTypeDialogPassiveMode,
            )

        /**
         * Carries only the tablet camera action id and an empty argument Bundle.
         */
        fun recorderTabletToCameraPhoto(): NavDirections =
            ActionOnlyNavDirections(R.id.action_recorder_tablet_to_camera_photo)

        /**
         * Builds this class's own private ActionRecorderTaskAttachmentDialog, a separate type from
         * the one with the same name in DictateDirections; both write cx, cy and uuid.
         */
        fun recorderTabletTaskAttachmentDialog(
            cx: Int,
            cy: Int,
            uuid: String,
        ): NavDirections = ActionRecorderTaskAttachmentDialog(cx, cy, uuid)

        fun tabletCustomSubjectDialog(
            subject: Subject?,
            medicalMode: Boolean,
            qrCodeEnabled: Boolean,
        ): NavDirections = ActionTabletCustomSubjectDialog(subject, medicalMode, qrCodeEnabled)
    }

    private data class ActionRecorderTabletToPriority(
        private val cx: Int,
        private val cy: Int,
        private val PRIORITYVALUE: Int,
    ) : NavDirections {
        /**
         * Each property getter returns the same resource id every time, so equal instances always
         * navigate along the same action.
         */
        override val actionId: Int get() = R.id.action_recorder_tablet_to_priority
        override val arguments: Bundle
            get() = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                // Stored under PRIORITY_VALUE with an underscore, the same key DictateDirections
                // writes.
                putInt("PRIORITY_VALUE", PRIORITYVALUE)
            }
    }

    private data class ActionRecorderTabletToGroup(
        private val cx: Int,
        private val cy: Int,
        private val GroupDialogPassiveMode: Boolean,
        private val SelectedGroupId: Int,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_recorder_tablet_to_group
        override val arguments: Bundle
            get() = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                putBoolean("GroupDialogPassiveMode", GroupDialogPassiveMode)
                putInt("SelectedGroupId", SelectedGroupId)
            }
    }

    private data class ActionRecorderTabletToDocumentType(
        private val cx: Int,
        private val cy: Int,
        private val GroupId: Int,
        private val SelectedDocumentTypeId: Int,
        private val DocumentTypeDialogPassiveMode: Boolean,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_recorder_tablet_to_document_type
        override val arguments: Bundle
            get() = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                putInt("GroupId", GroupId)
                putInt("SelectedDocumentTypeId", SelectedDocumentTypeId)
                // Key order in the Bundle does not matter; the destination looks each value up by
                // name.
                putBoolean("DocumentTypeDialogPassiveMode", DocumentTypeDialogPassiveMode)
            }
    }

    private data class ActionRecorderTaskAttachmentDialog(
        private val cx: Int,
        private val cy: Int,
        private val uuid: String,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_recorder_task_attachment_dialog
        override val arguments: Bundle
            get() = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                putString("uuid", uuid)
            }
    }

    private data class ActionTabletCustomSubjectDialog(
        private val subject: Subject?,
        private val medicalMode: Boolean,
        private val qrCodeEnabled: Boolean,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_tablet_custom_subject_dialog
        override val arguments: Bundle
            get() = Bundle().apply {
                // putParcelable is chosen when Subject implements Parcelable, otherwise
                // putSerializable when it implements Serializable. With neither, the Bundle gets
                // no subject entry, only the two flags.
                if (Parcelable::class.java.isAssignableFrom(Subject::class.java)) {
                    putParcelable("subject", subject)
                } else if (Serializable::class.java.isAssignableFrom(Subject::class.java)) {
                    // Casting to a nullable Serializable lets a null subject through without an
                    // exception.
                    putSerializable("subject", subject as Serializable?)
                }
                putBoolean("medicalMode", medicalMode)
                putBoolean("qrCodeEnabled", qrCodeEnabled)
            }
    }
}
