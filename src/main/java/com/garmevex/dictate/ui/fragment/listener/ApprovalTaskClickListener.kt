package com.garmevex.dictate.ui.fragment.listener

import android.view.View

/**
 * A tap on a task row's title, which opens the task.
 */
interface ApprovalTaskClickListener {

    fun onTaskClick(position: Int, itemView: View)
}
