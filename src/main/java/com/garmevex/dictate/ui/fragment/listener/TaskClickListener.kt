package com.garmevex.dictate.ui.fragment.listener

import android.view.View

/**
 * Taps on a task row's play/pause and priority buttons.
 */
interface TaskClickListener {

    fun onPlayClick(position: Int)

    fun onPriorityClick(index: Int, position: Int, itemView: View, button: View)
}
