/*
 * Builds navigation directions for the recorder screen and its dialogs. Each factory in the
 * companion wraps its arguments in a private data class. That class's actionId names a navigation
 * action, and its arguments getter packs the values into a Bundle under fixed string keys. Callers
 * hand the returned NavDirections to a navigation controller, which reads actionId and arguments.
 * The receiving destination must read the same keys written here. The one action without arguments
 * uses ActionOnlyNavDirections instead of a private class.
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
 * The private constructor keeps this class from being instantiated, so every call goes through the
 * DirectionsFactory companion, as in DictateDirections.actionRecorderToGroup(...).
 */
class DictateDirections private constructor() {

    companion object DirectionsFactory {
        fun actionRecorderToPriority(cx: Int, cy: Int, priorityValue: Int): NavDirections =
            ActionRecorderToPriority(cx, cy, priorityValue)

        /**
         * selectedGroupId defaults to -1 when omitted; for example actionRecorderToGroup(10, 20,
         * true) yields a Bundle with cx=10, cy=20, GroupDialogPassiveMode=true and
         * SelectedGroupId=-1.
         */
        fun actionRecorderToGroup(cx: Int, cy: Int, groupDialogPassiveMode: Boolean, selectedGroupId: Int = -1): NavDirections =
            ActionRecorderToGroup(cx, cy, groupDialogPassiveMode, selectedGroupId)

        fun actionRecorderToDocumentType(
            cx: Int,
            cy: Int,
            groupId: Int,
            selectedDocumentTypeId: Int,
            documentTypeDialogPassiveMode: Boolean,
        ): NavDirections =
            ActionRecorderToDocumentType(
                cx,
                cy,
                groupId,
                selectedDocumentTypeId,
                documentTypeDialogPassiveMode,
            )

        /**
         * Returns ActionOnlyNavDirections, so this navigation carries an empty argument Bundle and
         * needs no private class of its own.
         */
        fun actionRecorderToCameraPhoto(): NavDirections =
            ActionOnlyNavDirections(R.id.action_recorder_to_camera_photo)

        fun actionRecorderTaskAttachmentDialog(
            cx: Int,
            cy: Int,
            uuid: String,
        ): NavDirections = ActionRecorderTaskAttachmentDialog(cx, cy, uuid)

        fun actionDeleteRecordingDialog(title: String, description: String): NavDirections =
            ActionDeleteRecordingDialog(title, description)

        fun actionPermissionsDefaultDialog(showOpenSettings: Boolean): NavDirections =
            ActionPermissionsDefaultDialog(showOpenSettings)

        fun actionSubjectDialog(
            uuid: String,
            subject: Subject?,
            medicalMode: Boolean,
            qrCodeEnabled: Boolean,
        ): NavDirections = ActionSubjectDialog(uuid, subject, medicalMode, qrCodeEnabled)

        fun actionCustomSubjectDialog(
            subject: Subject?,
            medicalMode: Boolean,
            qrCodeEnabled: Boolean,
        ): NavDirections = ActionCustomSubjectDialog(subject, medicalMode, qrCodeEnabled)
    }

    /**
     * Holds the arguments until navigation; as a data class, two instances built from the same
     * values compare equal and share a hash code.
     */
    private data class ActionRecorderToPriority(
        private val cx: Int,
        private val cy: Int,
        private val PRIORITYVALUE: Int,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_recorder_to_priority
        /**
         * A custom getter builds a new Bundle on every read, so a receiver changing one Bundle
         * does not alter what later reads return.
         */
        override val arguments: Bundle
            get() = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                // The property is PRIORITYVALUE but the key is PRIORITY_VALUE with an underscore;
                // the destination must read the underscored key.
                putInt("PRIORITY_VALUE", PRIORITYVALUE)
            }
    }

    private data class ActionRecorderToGroup(
        private val cx: Int,
        private val cy: Int,
        private val GroupDialogPassiveMode: Boolean,
        private val SelectedGroupId: Int,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_recorder_to_group
        override val arguments: Bundle
            get() = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                putBoolean("GroupDialogPassiveMode", GroupDialogPassiveMode)
                // Written even when it holds the -1 default, so the destination always finds a
                // SelectedGroupId entry.
                putInt("SelectedGroupId", SelectedGroupId)
            }
    }

    private data class ActionRecorderToDocumentType(
        private val cx: Int,
        private val cy: Int,
        private val GroupId: Int,
        private val SelectedDocumentTypeId: Int,
        private val DocumentTypeDialogPassiveMode: Boolean,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_recorder_to_document_type
        override val arguments: Bundle
            get() = Bundle().apply {
                putInt("cx", cx)
                putInt("cy", cy)
                putInt("GroupId", GroupId)
                putInt("SelectedDocumentTypeId", SelectedDocumentTypeId)
                putBoolean("DocumentTypeDialogPassiveMode", DocumentTypeDialogPassiveMode)
            }
    }

    /**
     * Only the uuid string travels with cx and cy; any other data for the attachment dialog must
     * be looked up from that uuid by the receiver.
     */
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

    /**
     * Both strings are passed through unchanged, so the dialog shows whatever title and
     * description the caller supplies.
     */
    private data class ActionDeleteRecordingDialog(
        private val title: String,
        private val description: String,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_delete_recording_dialog
        override val arguments: Bundle
            get() = Bundle().apply {
                putString("title", title)
                putString("description", description)
            }
    }

    private data class ActionPermissionsDefaultDialog(
        private val showOpenSettings: Boolean,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_permissions_default_dialog
        override val arguments: Bundle
            get() = Bundle().apply {
                putBoolean("showOpenSettings", showOpenSettings)
            }
    }

    private data class ActionSubjectDialog(
        private val uuid: String,
        private val subject: Subject?,
        private val medicalMode: Boolean,
        private val qrCodeEnabled: Boolean,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_subject_dialog
        override val arguments: Bundle
            get() = Bundle().apply {
                putString("uuid", uuid)
                // Picks the Bundle method by checking at runtime whether Subject implements
                // Parcelable, falling back to Serializable. Parcelable is tested first, so a
                // Subject implementing both is stored as Parcelable. If Subject implements
                // neither, no subject entry is written at all.
                if (Parcelable::class.java.isAssignableFrom(Subject::class.java)) {
                    putParcelable("subject", subject)
                } else if (Serializable::class.java.isAssignableFrom(Subject::class.java)) {
                    // The cast targets a nullable Serializable, so a null subject passes the cast
                    // instead of throwing.
                    putSerializable("subject", subject as Serializable?)
                }
                putBoolean("medicalMode", medicalMode)
                putBoolean("qrCodeEnabled", qrCodeEnabled)
            }
    }

    private data class ActionCustomSubjectDialog(
        private val subject: Subject?,
        private val medicalMode: Boolean,
        private val qrCodeEnabled: Boolean,
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_custom_subject_dialog
        override val arguments: Bundle
            get() = Bundle().apply {
                // Same type check as in ActionSubjectDialog; this direction takes no uuid, so its
                // Bundle holds at most subject and the two flags.
                if (Parcelable::class.java.isAssignableFrom(Subject::class.java)) {
                    putParcelable("subject", subject)
                } else if (Serializable::class.java.isAssignableFrom(Subject::class.java)) {
                    putSerializable("subject", subject as Serializable?)
                }
                putBoolean("medicalMode", medicalMode)
                putBoolean("qrCodeEnabled", qrCodeEnabled)
            }
    }
}
