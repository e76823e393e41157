package com.garmevex.dictate.ui.fragment

import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener

/**
 * The row a queued task's options card (QueueTaskDialog) reports: its notes, then its
 * attachments, in the order the card lists those that are enabled. A task without notes or
 * attachments opens them to add one.
 */
class TaskDialogCallback(
    private val task: Task,
    private val handler: ApprovalTaskClickListener,
    private val itemView: View,
    private val position: Int
) : Observer<Int> {

    override fun onChanged(value: Int) {
        val fragment = FragmentManager.findFragment<BaseDictateFragment>(itemView)
        val rows = listOfNotNull(
            if (FeatureFlags.isNotesEnabled) NOTES else null,
            if (FeatureFlags.isAttachmentsEnabled) ATTACHMENTS else null
        )
        when (rows.getOrNull(value)) {
            NOTES -> fragment.dialogHelper.showNotes(false, task.id, !task.hasNotes)
            ATTACHMENTS -> fragment.dialogHelper.openAttachments(task.id, !task.hasAttachments)
        }
    }

    private companion object {
        const val NOTES = 0
        const val ATTACHMENTS = 1
    }
}
