package com.garmevex.dictate.viewholder

import android.view.View
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener

/**
 * A tap on a task row's play/pause button, reported with the row's task number.
 */
class PlayPauseClickListener(
    private val taskClickListener: TaskClickListener?,
    private val itemNumber: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        taskClickListener?.onPlayClick(itemNumber)
    }
}
