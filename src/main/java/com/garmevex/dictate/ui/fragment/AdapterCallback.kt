package com.garmevex.dictate.ui.fragment

import android.view.View
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.ui.dialog.TaskEditorDialog
import com.garmevex.dictate.ui.fragment.callback.TasksInterface
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener

/**
 * A queue row's actions: play or pause the task; its priority button opens the card that changes
 * an uploaded task's priority or starts an unfinished upload over; openTask shows the task.
 */
class AdapterCallback(private val fragment: QueueFragment) : TaskClickListener {

    private val location = IntArray(2)

    override fun onPlayClick(position: Int) {
        val task = fragment.presenter?.getTask(position) ?: return
        // The pager's page tells the playback service which list to report its progress to.
        val page = fragment.parentFragment?.view?.findViewById<ViewPager>(ViewIds.viewPager)?.currentItem ?: 0
        (fragment.activity as? TasksInterface)?.togglePlayback(page, position, task)
    }

    override fun onPriorityClick(index: Int, position: Int, itemView: View, button: View) {
        val task = fragment.presenter?.getTask(index) ?: return
        val uploaded = task.uploadStatus == UploadStatus.UPLOADED.value || task.uploadStatus == UploadStatus.TRANSCODING.value
        button.getLocationOnScreen(location)
        fragment.dialogHelper.openTaskEditor(
            location[0],
            location[1],
            task.priority,
            uploaded,
            fragment.viewLifecycleOwner,
            Observer { result ->
                when (result) {
                    is TaskEditorDialog.Companion.Result.PriorityResult -> fragment.presenter?.updatePriority(index, result.priority)
                    else -> fragment.presenter?.resetTask(index)
                }
            }
        )
    }

    fun openTask(position: Int) {
        val task = fragment.presenter?.getTask(position) ?: return
        fragment.dialogHelper.showTaskDetails(false, task.id)
    }
}
