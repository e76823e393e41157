/*
 * Binds the logout row with its title and a progress bar that is shown only while showProgressBar
 * is true. The click listener and the position tag go on the inner logout frame, not on itemView,
 * so the listener reads the position from the clicked frame.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R

class LogoutViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val logoutFrame by lazy { itemView.requireViewById<FrameLayout>(R.id.logout_frame) }
    private val titleView by lazy { itemView.requireViewById<TextView>(R.id.setting_title) }
    private val progressBar by lazy { itemView.requireViewById<ProgressBar>(R.id.progress_bar) }

    fun bind(
        position: Int,
        title: String,
        showProgressBar: Boolean,
        onClickListener: View.OnClickListener
    ) {
        logoutFrame.setOnClickListener(onClickListener)
        logoutFrame.tag = position
        titleView.text = title
        progressBar.visibility = if (showProgressBar) View.VISIBLE else View.GONE
    }
}
